/*
 * Gathers services from the repository accessor one service type at a time, leaving out any named
 * prototype. It then keeps those whose name passes the inherited like-expression filter and
 * returns each as a Service row with its service type as parent. Repository failures reach the
 * caller as exceptions.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.analyze.ResultRow;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.ds.session.Session;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.service.ServiceName;

import java.util.ArrayList;
import java.util.List;

public class ServiceFinder extends OtherTypeFinder {
	private static final String TYPE_NAME = "Service";

	@Override
	public List<ResultRow> find(Session session, TokenSet query) throws Exception {
		List<ResultRow> rows = new ArrayList<>();

		List<ServiceName> filteredList = filterByLikeExp(listServices(), ServiceName::getName, query);
		for (ServiceName servName : filteredList) {
			rows.add(new ResultRow(TYPE_NAME, servName.getName(), servName.getType()));
		}
		return rows;
	}

	private List<ServiceName> listServices() throws Exception {
		List<ServiceName> result = new ArrayList<ServiceName>();
		for (String serviceType : RuntimeContext.getInstance().getRepositoryAccessor().listServiceTypes()) {
			addServices(serviceType, result);
		}
		return result;
	}

	private void addServices(String type, List<ServiceName> result) throws Exception {
		// Results are grouped by type, in the order the repository lists the types.
		for (String name : RuntimeContext.getInstance().getRepositoryAccessor().listServicesByType(type)) {
			if (isActualService(name)) 
				result.add(new ServiceName(type, name));
		}
	}

	private static boolean isActualService(String name) {
		// The match ignores case, so Prototype and PROTOTYPE are dropped too.
		return !name.equalsIgnoreCase("prototype");
	}

}
