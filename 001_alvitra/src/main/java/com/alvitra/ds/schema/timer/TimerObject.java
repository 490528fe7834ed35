/*
 * Holds the definition of a timer as a schema object: its name, group, interval with time unit,
 * repeat count and optional named parameter expressions. The constructor sets only the name, the
 * store and the owning dataspace; the other fields are filled through setters afterwards. The
 * schema-object methods return fixed answers: object type 30, empty reference and component sets,
 * a zero change timestamp, and empty compile and destroy steps. getSQL rebuilds a CREATE TIMER
 * statement from whatever the fields hold at call time.
 */
package com.alvitra.ds.schema.timer;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Provides a basic implementation of the SchemaObject interface for native
 * Spade Timer Objects.
 */
public class TimerObject implements SchemaObject
{
	protected DataspaceStore store = null;
	protected AbstractDataspace dataspace = null;
	protected Session session = null;
	protected NameManager.ObjectName name = null;
	protected String timerGroup = null;
	protected long interval = 0;
	protected TimeUnit timeUnit = TimeUnit.MILLISECONDS;
	/**
	 * Until the setters run, the defaults are a zero interval in milliseconds and one repetition,
	 * and params stays null, which leaves the MAP clause out of getSQL.
	 */
	protected int repeatCount = 1;
	protected Map<String, Expression> params = null;

	protected int identity;

	protected String[] columnNames = null;
	protected Statement insertStat = null;

	public TimerObject(DataspaceStore store, NameManager.ObjectName name)
	{
		super();
		this.name = name;
		this.store = store;
		// The cast requires the schema manager to return an AbstractDataspace for this schema
		// name, otherwise construction fails with a ClassCastException.
		this.dataspace = (AbstractDataspace) store.schemaManager
				.findSchema(name.schema.name);
	}

	public int getIdentity()
	{
		return this.identity;
	}

	public void setIdentity(int identity)
	{
		this.identity = identity;
	}

	public void destroy()
	{

	}

	public void compile(Session session, SchemaObject parentObject)
	{

	}

	public int getObjectType()
	{
		return 30;
	}

	public NameManager.ObjectName getObjectName()
	{
		return name;
	}

	public NameManager.ObjectName getSchemaName()
	{
		return name.schema;
	}

	public NameManager.ObjectName getCatalogName()
	{
		return store.getCatalogName();
	}

	public Grantee getOwner()
	{
		return name.schema.owner;
	}

	public OrderedHashSet getReferences()
	{
		OrderedHashSet set = new OrderedHashSet();
		return set;
	}

	public OrderedHashSet getComponents()
	{
		return new OrderedHashSet();
	}

	public long getChangeTimestamp()
	{
		return 0;
	}

	public String getTimerGroup()
	{
		return timerGroup;
	}

	public void setInterval(long interval)
	{
		this.interval = interval;
	}

	public long getInterval()
	{
		return this.interval;
	}

	public void setTimeUnit(TimeUnit timeUnit)
	{
		this.timeUnit = timeUnit;
	}

	public TimeUnit getTimeUnit()
	{
		return this.timeUnit;
	}

	public void setRepeatCount(int count)
	{
		this.repeatCount = count;
	}

	public int getRepeatCount()
	{
		return this.repeatCount;
	}

	public void setParams(Map<String, Expression> params)
	{
		this.params = params;
	}

	public Map<String, Expression> getParams()
	{
		return this.params;
	}

	public void setTimerGroup(String group)
	{
		this.timerGroup = group;
	}

	@Override
	public String getSQL()
	{
		// Uses the schema-qualified statement name so the rendered statement names the timer
		// together with its schema.
		return this.getSQL(name.getSchemaQualifiedStatementName());
	}

	@Override
	public String getSQL(String name)
	{
		// For example, interval 5, SECONDS, repeat 3, group g and params {a=1} render as CREATE
		// TIMER s.t FOR INTERVAL 5 SEC REPEAT 3 TIMES GROUP g MAP(a=1).
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE").append(' ');
		sb.append("TIMER").append(' ');

		sb.append(name).append(' ');
		sb.append("FOR").append(' ');
		sb.append("INTERVAL").append(' ');
		sb.append(this.interval).append(' ');
		// Only SECONDS, MINUTES and HOURS get their own keywords; every other unit, MILLISECONDS
		// included, falls to the default and is written as MS.
		switch (timeUnit)
		{
			case SECONDS:
			{
				sb.append("SEC");
				break;
			}
			case MINUTES:
			{
				sb.append("MIN");
				break;
			}
			case HOURS:
			{
				sb.append("HR");
				break;
			}
			default:
			{
				sb.append("MS");
				break;
			}
		}

		sb.append(' ');
		sb.append("REPEAT").append(' ').append(this.repeatCount)
				.append(' ').append("TIMES");
		sb.append(' ').append("GROUP").append(' ').append(
				this.timerGroup);
		// Only a null map omits the clause; an empty map still produces MAP().
		if (params != null)
		{
			// The flag suppresses the separator before the first entry, so entries come out as
			// k1=v1,k2=v2 in the map's iteration order.
			boolean first = true;
			sb.append(' ').append("MAP").append("(");
			for (Map.Entry<String, Expression> param : params
					.entrySet())
			{
				if (!first)
				{
					sb.append(",");
				}
				else
				{
					first = false;
				}
				sb.append(param.getKey()).append("=").append(
						param.getValue().getSQL());
			}
			sb.append(")");
		}
		
		return sb.toString();
	}
}
