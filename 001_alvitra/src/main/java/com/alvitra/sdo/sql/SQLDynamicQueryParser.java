/*
 * Parses one insert, update, delete or select statement by taking words off the front of a
 * StringBuffer and recording each piece of text as a brick in a shared list. Any literal given
 * after '=' or inside an insert values list becomes a '?' brick. createForDynamicSQL reads the
 * leading keyword and passes the same buffer and brick list to one statement-specific method.
 * Update, select and delete then hand the rest to parseWhereClause. Column names and literal
 * values are gathered in two parallel lists that grow together. createSQLQueryFromBriks looks up
 * the table's columns, swaps each '?' value for a returned descriptor and joins the bricks into
 * the final text.
 */
package com.alvitra.sdo.sql;

import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.enums.SQLQueryType;
import com.alvitra.sdo.sql.enums.SQLTypeToken;
import com.alvitra.sdo.sql.syntax.SQLQuerySyntax;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a plain insert, delete, update or select statement into an {@link SQLQuery}
 * whose literal values are replaced by generated parameter templates.
 */
public class SQLDynamicQueryParser
{
  /**
   * The keyword is matched ignoring case, but the bricks keep its original spelling, so the
   * rebuilt query starts exactly as written. The first brick pair is the keyword and the space
   * after it.
   */
  public static SQLQuery createForDynamicSQL(
    Connection connection,
    String query)throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException
  {
    query = query.trim();
    
    StringBuffer queryBuffer = new StringBuffer(query);
    List<String> queryBricks = new ArrayList<String>();
    
    String queryType = getNextWord(queryBuffer, null, queryBricks);
    
    if (queryType == null)
      throw new SQLQueryParseException(5044, "Invalid query format.");
    
    if (queryType.equalsIgnoreCase("insert"))
      return createForDynamicInsert(connection, queryBuffer, queryBricks);
    else if (queryType.equalsIgnoreCase("delete"))
      return createForDynamicDelete(connection, queryBuffer, queryBricks);
    else if (queryType.equalsIgnoreCase("update"))
      return createForDynamicUpdate(connection, queryBuffer, queryBricks);
    else if (queryType.equalsIgnoreCase("select"))
      return createForDynamicSelect(connection, queryBuffer, queryBricks);
    else
      throw new SQLQueryParseException(5044, "Invalid query format, unsupported query " + queryType);
  }

  /**
   * Accepts 'insert into <table>[(columns)] values(...)'. The table name is read with '(' as
   * delimiter, so for 'into t(a,b) values(1,'x,y')' the word is 't' and a '(' brick follows.
   */
  private static SQLQuery createForDynamicInsert(
    Connection connection, 
    StringBuffer buffer,
    List<String> bricks)throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException
  {
    String word = getNextWord(buffer, null, bricks);
    
    if (word != null && word.equalsIgnoreCase("into"))
    {
      String tableName = getNextWord(buffer, "(", bricks);
      if (tableName == null)
        throw new SQLQueryParseException(5044, "Invalid query format, expected table name");
      
      List<String> insertColumns = new ArrayList<String>();
      
      // A trailing '(' brick means the table name stopped at the delimiter, so a column list
      // follows. Otherwise insertColumns stays empty, and createSQLQueryFromBriks then matches
      // values to parameters by position.
      if (bricks.get(bricks.size() - 1).equals("("))
      {
        int i = 0;
        char c = 0;
        StringBuffer column = new StringBuffer();
        
        // Names are split at commas up to the first ')', with no quote handling. For 'a,b)' the
        // names are a and b.
        for (i = 0; i < buffer.length(); i++)
        {
          c = buffer.charAt(i);
          if (c == ',' || c == ')')
          {
            if (column.equals(""))
              throw new SQLQueryParseException(5044, "Invalid query format, empty column name");
            
            insertColumns.add(column.toString().trim());
            column = new StringBuffer();
            
            if (c == ')')
              break;
            
            continue;
          }
          
          column.append(c);
        }
        
        if (c != ')')
          throw new SQLQueryParseException(5044, "Invalid query format, expected ')' after insert column list");
        
        // The raw list text, including its ')', is kept as one brick, so the column list reaches
        // the query as written.
        if (bricks != null)
          bricks.add(buffer.substring(0, i + 1));
        
        buffer.delete(0, i + 1);
      }
      
      // Read with '(' as delimiter so that 'values(' yields the word 'values' followed by a '('
      // brick, which the next check requires.
      word = getNextWord(buffer, "(", bricks);
      if (word != null && word.equalsIgnoreCase("values"))
      {
        if (!bricks.get(bricks.size() - 1).equals("("))
          throw new SQLQueryParseException(5044, "Invalid query format, expected '(' symbol after 'values'");
        
        int i = 0;
        char c = 0;
        char quoteChar = 0;
        StringBuffer stringValue = new StringBuffer();
        List<Object> insertValues = new ArrayList<Object>();
        
        // Values split at commas and at ')' found outside quotes, and quote characters stay part
        // of the value. '1,'x,y')' gives the values 1 and 'x,y' and the bricks ?, ',', ?, ')'. The
        // scan runs to the end of the buffer rather than stopping at ')'.
        for (i = 0; i < buffer.length(); i++)
        {
          c = buffer.charAt(i);
          
          if (c == '\'' || c == '\"')
          {
            // A quote opens only when none is open and closes only on the same character, so a
            // double quote inside single quotes is kept as text.
            if (quoteChar == 0)
              quoteChar = c;
            else if (quoteChar == c)
              quoteChar = 0;
            
            stringValue.append(c);
            continue;
          }
          
          if (quoteChar == 0 && (c == ',' || c == ')'))
          {
            // The value is stored trimmed. A literal ? stored here marks a column whose parameter
            // is looked up later.
            insertValues.add(stringValue.toString().trim());
            
            bricks.add("?");
            bricks.add(new Character(c).toString());
            
            stringValue = new StringBuffer();
            
            continue;
          }
          
          stringValue.append(c);
        }
        
        // c holds the last character scanned, so the statement must end with ')'. An empty values
        // list leaves c at 0 and fails here.
        if (c != ')')
          throw new SQLQueryParseException(5044, "Invalid query format, expected ')' after values list");
        
        return createSQLQueryFromBriks(connection, tableName, bricks, insertColumns, insertValues, SQLQueryType.INSERT.getId());
      }
      
      throw new SQLQueryParseException(5044, "Invalid query format, expected 'values' word");      
    }
    
    throw new SQLQueryParseException(5044, "Invalid query format, expected 'into' word");
  }

  /**
   * Accepts 'update <table> set col=value, ... [where ...]'. For 'set a=1, b='x y' where id=5' it
   * records names a, b, id and values 1, 'x y', 5, and the joined bricks read 'update t set
   * a=?,b=? where id=?'.
   */
  private static SQLQuery createForDynamicUpdate(
    Connection connection, 
    StringBuffer buffer,
    List<String> bricks)throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException
  {
    String tableName = getNextWord(buffer, null, bricks);
    if (tableName == null)
      throw new SQLQueryParseException(5044, "Invalid query format, expected 'into' word");
    
    String word = getNextWord(buffer, null, bricks);
    if (word != null && word.equalsIgnoreCase("set"))
    {
      List<String> columnNames = new ArrayList<String>();
      List<Object> columnValues = new ArrayList<Object>();
      
      int i = 0;
      char c = 0;
      char quoteChar = 0;
      StringBuffer token = new StringBuffer();
      boolean valueExpected = false;
      
      for (i = 0; i < buffer.length(); i++)
      {
        c = buffer.charAt(i);
        
        if (c == '\'' || c == '\"')
        {
          if (quoteChar == 0)
            quoteChar = c;
          else if (quoteChar == c)
            quoteChar = 0;
          
          token.append(c);
          continue;
        }
        
        // Inside quotes every character, including '=', ',' and spaces, belongs to the value.
        if (quoteChar != 0)
        {
          token.append(c);
          continue;
        }
        
        // The untrimmed token becomes the column brick, while the trimmed name goes into the list.
        if (c == '=')
        {
          bricks.add(token.toString());
          
          bricks.add("=");
          columnNames.add(token.toString().trim());
          
          token = new StringBuffer();
          valueExpected = true;
          
          continue;
        }
        
        // A comma right after a value that a space already closed adds only the ',' brick. Spaces
        // between the comma and the next column name are dropped.
        if (c == ',')
        {
          String s = token.toString().trim();
          
          if (s.length() == 0 && valueExpected)
            throw new SQLQueryParseException(5044, "Invalid query format, column value is missing");
          
          if (valueExpected)
          {
            columnValues.add(s);
            bricks.add("?");
          }
          
          bricks.add(",");
          
          token = new StringBuffer();
          valueExpected = false;  
          continue;
        }
        
        // Spaces right after '=' are kept in the token, so the value only ends at the first space
        // after a non-space character. A value that reads 'where' means nothing followed '='.
        if ((c == ' ' || c == 0) && valueExpected)
        {
          String s = token.toString().trim();
          
          if (s.length() == 0)
            token.append(c);
          else
          {
            if (s.equalsIgnoreCase("WHERE"))
              throw new SQLQueryParseException(5044, "Invalid query format, column value is missing");
            
            columnValues.add(s);
          
            bricks.add("?");
            bricks.add(" ");
            
            token = new StringBuffer();
            valueExpected = false;  
          }
          
          continue;
        }
        
        // Outside a value, spaces are skipped without clearing the token. The word 'where' is seen
        // when its trailing space is reached, and the loop stops with i on that space.
        if ((c == ' ' || c == 0) && !valueExpected)
        {
          String s = token.toString().trim();
          if (s.equalsIgnoreCase("WHERE"))
            break;
          else
            continue;
        }
        
        
        token.append(c);
      }
      
      // Picks up a last value that runs to the end of the statement when there is no where clause.
      if (i == buffer.length() && valueExpected)
      {
        String s = token.toString().trim();
        
        if (s.length() == 0)
          throw new SQLQueryParseException(5044, "Invalid query format, column value is missing");
        else
        {
          columnValues.add(s);
          bricks.add("?");
        }
      }
      
      // step back so the where clause parser sees the 'where' word again
      if (token.toString().trim().equalsIgnoreCase("where"))
        i -= 6;
      
      buffer.delete(0, i);
      // The where parser appends to the same lists, so where values follow the set values in the
      // same order as their '?' bricks.
      parseWhereClause(buffer, bricks, columnNames, columnValues);
      
      return createSQLQueryFromBriks(connection, tableName, bricks, columnNames, columnValues, SQLQueryType.UPDATE.getId());
    }

    throw new SQLQueryParseException(5044, "Invalid query format, expected 'set' word");      
  }

  private static SQLQuery createForDynamicSelect(
    Connection connection, 
    StringBuffer buffer,
    List<String> bricks)throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException
  {
    // The word right after 'select' must be 'from', so only the 'select from <table> ...' form is
    // accepted.
    String word = getNextWord(buffer, null, bricks);

    if (word == null || !word.equalsIgnoreCase("from"))
      throw new SQLQueryParseException(5044, "Invalid query format, expected 'from' word");
    
    String tableName = getNextWord(buffer, null, bricks);
    if (tableName == null || tableName.length() == 0)
      throw new SQLQueryParseException(5044, "Invalid query format, table name is missing");
    
    // Skips words up to 'where' or the end of the text, keeping each as a brick. On an empty
    // buffer getNextWord returns an empty string, which ends the loop.
    do
    {
      word = getNextWord(buffer, null, bricks);
    }while (word != null && word.length() != 0 && !word.equalsIgnoreCase("where"));
    
    // Without a where clause the bricks are joined unchanged into a query with no parameters, and
    // no column lookup takes place.
    if (word == null || !word.equalsIgnoreCase("where"))
    {
      StringBuffer query = new StringBuffer();
      for (String brick : bricks)
        query.append(brick);
      
      return new SQLQuery(query.toString(), SQLQueryType.SELECT.getId());
    }
    
    // put the 'where' word back so the where clause parser can consume it
    bricks.remove(bricks.size() - 1);
    bricks.remove(bricks.size() - 1);
    buffer.insert(0, "where ");
    
    List<String> columnNames = new ArrayList<String>();
    List<Object> columnValues = new ArrayList<Object>();
    
    parseWhereClause(buffer, bricks, columnNames, columnValues);
    return createSQLQueryFromBriks(connection, tableName, bricks, columnNames, columnValues, SQLQueryType.SELECT.getId());
  }

  /**
   * Accepts 'delete from <table> [where ...]'.
   */
  private static SQLQuery createForDynamicDelete(
    Connection connection, 
    StringBuffer buffer,
    List<String> bricks)throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException
  {
    String word = getNextWord(buffer, null, bricks);

    if (word == null || !word.equalsIgnoreCase("from"))
      throw new SQLQueryParseException(5044, "Invalid query format, expected 'from' word");
    
    String tableName = getNextWord(buffer, null, bricks);
    if (tableName == null || tableName.length() == 0)
      throw new SQLQueryParseException(5044, "Invalid query format, table name is missing");
    
    List<String> columnNames = new ArrayList<String>();
    List<Object> columnValues = new ArrayList<Object>();
    
    parseWhereClause(buffer, bricks, columnNames, columnValues);
    
    // Without any '=' condition the bricks are joined as they are, skipping the column lookup.
    if (columnNames.size() == 0)
    {
      StringBuffer query = new StringBuffer();
      for (String brick : bricks)
        query.append(brick);
      
      return new SQLQuery(query.toString(), SQLQueryType.DELETE.getId());
    }
    else
      return createSQLQueryFromBriks(connection, tableName, bricks, columnNames, columnValues, SQLQueryType.DELETE.getId());
  }

  /**
   * Splits a where clause into column names, their literal values and the remaining query bricks,
   * each value being represented by a "?" brick.
   */
  private static void parseWhereClause(
    StringBuffer buffer, 
    List<String> bricks,
    List<String> columnNames,
    List<Object> columnValues)throws SQLQueryParseException
  {
    // An empty word means the statement has ended, so there is no where clause and nothing is
    // added.
    String word = getNextWord(buffer, null, bricks);
    if (word == null || word.length() == 0)
      return;
    
    if (!word.equalsIgnoreCase("where"))  
      throw new SQLQueryParseException(5044, "Invalid query format, expected 'where' word");
    
    if (buffer.toString().length() == 0)
      throw new SQLQueryParseException(5044, "Invalid query format, where clause is missing");
    
    int i = 0;
    char c = 0;
    char quoteChar = 0;
    StringBuffer token = new StringBuffer();
    boolean valueExpected = false;
    
    for (i = 0; i < buffer.length(); i++)
    {
      c = buffer.charAt(i);
      
      if (c == '\'' || c == '\"')
      {
        if (quoteChar == 0)
          quoteChar = c;
        else if (quoteChar == c)
          quoteChar = 0;
        
        token.append(c);
        continue;
      }
      
      if (quoteChar != 0)
      {
        token.append(c);
        continue;
      }
      
      // Same handling as in update: the untrimmed token is the column brick, the trimmed token is
      // the name, and a value is expected next.
      if (c == '=')
      {
        bricks.add(token.toString());
        
        bricks.add("=");
        columnNames.add(token.toString().trim());
        
        token = new StringBuffer();
        
        valueExpected = true;
        
        continue;
      }
      
      // For '(a=1 or b=2)' the bricks are '(', a, =, ?, ' ', ' or ', b, =, ?, ')'. A ')' closes a
      // pending value, while '(' right after '=' is rejected.
      if (c == '(' || c == ')')
      {
        String s = token.toString().trim();
        
        if (valueExpected)
        {
          if (s.length() == 0 || c == '(')
            throw new SQLQueryParseException(5044, "Invalid query format, column value is missing, unexpected character: " + c);
          
          columnValues.add(s);
          bricks.add("?");
          
          valueExpected = false;  
          s = "";
        }
        if (s.length() > 0)
          bricks.add(s);
        
        bricks.add(new Character(c).toString());
        
        token = new StringBuffer();
        continue;
      }

      if (c == ' ' || c == 0)
      {
        String s = token.toString().trim();

        // Outside a value only AND and OR become bricks, padded with spaces. Other words keep
        // building in the token until '=' or a parenthesis flushes them.
        if (!valueExpected)
        {
          if (s.equalsIgnoreCase("AND") || s.equalsIgnoreCase("OR"))
          {
            bricks.add( " " + s + " ");
          
            token = new StringBuffer();
          }
          
          continue;
        }
        
        if (s.length() == 0)
        {
          token.append(c);
          continue;
        }
        else
        {
          if (s.equalsIgnoreCase("AND") || s.equalsIgnoreCase("OR"))
            throw new SQLQueryParseException(5044, "Invalid query format, column value is missing");
          
          columnValues.add(s);
        
          bricks.add("?");
          bricks.add(" ");
          
          token = new StringBuffer();
          valueExpected = false;
          
          continue;
        }
      }
      
      token.append(c);
    }
    
    // A value still open at the end of the clause is stored. Otherwise any leftover text is kept
    // as a plain brick.
    if (i == buffer.length() && valueExpected)
    {
      String s = token.toString().trim();
      
      if (s.length() == 0)
        throw new SQLQueryParseException(5044, "Invalid query format, column value is missing");
      else
      {
        columnValues.add(s);
        bricks.add("?");
      }
    }
    else if (token.length() > 0)
      bricks.add(token.toString());
  }

  /**
   * Resolves "?" values against the table columns and joins the bricks into the final query,
   * replacing each "?" brick with its literal value or a generated parameter template.
   */
  private static SQLQuery createSQLQueryFromBriks(
    Connection connection,
    String tableName,
    List<String> bricks,
    List<String> columnNames,
    List<Object> columnValues,
    int queryType)throws SQLQueryParseException, SQLQueryValidationException, DatabaseSQLException
  {
    // An empty name list is allowed, which is the case for an insert without a column list.
    if (columnNames.size() > 0 && columnNames.size() != columnValues.size())
      throw new SQLQueryParseException(5044, "Invalid query format, columns count not equal values count");

    // Only values written as a bare ? need a descriptor from the database. Other literals are put
    // back verbatim.
    List<String> columnsToResolve = new ArrayList<String>();
    
    for (int i = 0; i < columnNames.size(); i++)
    {
      if (columnValues.get(i).equals("?"))
        columnsToResolve.add(columnNames.get(i));
    }
    
    List<SQLQueryParameter> queryParameters = 
      DatabaseDescriptor.getTableColumns(
        SQLTableName.parse(tableName),
        connection,
        columnsToResolve.toArray(new String[0]),
        1);
    
    // When some columns were named for lookup, one parameter must come back for each. When none
    // were, the number of parameters must match the number of values.
    if (columnsToResolve.size() > 0 && columnsToResolve.size() != queryParameters.size() || 
        columnsToResolve.size() == 0 && columnValues.size() != queryParameters.size())
      throw new SQLQueryParseException(5044, "Invalid query format, columns count not equal values count");

    int prameterssIndex = 0;
    for (int i = 0; i < columnValues.size(); i++)
    {
      if (columnValues.get(i).equals("?"))
      {
        // With no lookup names, the i-th value takes the i-th returned parameter. Otherwise the ?
        // values take the returned parameters in turn.
        int parameterIndex = columnsToResolve.isEmpty() ? i : prameterssIndex++;
        columnValues.set(i, queryParameters.get(parameterIndex));
      }
    }
    
    StringBuffer query = new StringBuffer();
    int i = 0;
    // Each '?' brick uses the next value in list order, which matches the order in which the
    // parsers added values and '?' bricks.
    for (String brick : bricks)
    {
      if (!brick.equals("?"))
      {
        query.append(brick);
        continue;
      }
      
      Object value = columnValues.get(i++);
      if (value instanceof String)
      {
        // A literal goes back as written, quotes included, for example 'x,y'.
        query.append((String)value); 
        continue;
      }
      
      if (value instanceof SQLQueryParameter)
      {
        SQLQueryParameter param = (SQLQueryParameter)value;
        
        // A resolved column becomes a template built by the current syntax from its name, type and
        // generated default value.
        String template = 
            SQLQuerySyntax.getSyntax().generateParameter(
                param.getName(), 
                SQLTypeToken.getTypeById(param.getType()),
                param.getTypeName(),
                param.generateDefaultValue(),
                null);
      
        query.append(template);
      }
    }
    
    SQLQuery sqlQuery = new SQLQuery(query.toString(), queryType);
    // The looked-up parameters are attached to the query so callers can read and set them.
    sqlQuery.getParameters().add(queryParameters);
    
    return sqlQuery;
  }

  /**
   * Removes the next word from the buffer, ending at a space or at the given delimiter,
   * and records the word and its separator as bricks.
   */
  private static String getNextWord(
    StringBuffer buffer, 
    String delimiter,
    List<String> bricks)
  {
    // Leading spaces are dropped and not recorded as bricks.
    while (buffer.length() > 0 && buffer.charAt(0) == ' ')
      buffer.deleteCharAt(0);
    
    int spacePosition = buffer.indexOf(" ");
    if (spacePosition == -1)
      spacePosition = buffer.length();
    
    int delimiterPosition = -1;
    if (delimiter != null)
    {
      delimiterPosition = buffer.indexOf(delimiter);
      if (  delimiterPosition >= 0)
      {
        // For 't(a,b) values(1)' with delimiter '(', the '(' at index 1 comes before the space at
        // index 6, so the word is 't'.
        if (delimiterPosition < spacePosition || spacePosition == -1)
          spacePosition = delimiterPosition;
        else
        {
          // only spaces between the word and the delimiter: the delimiter ends the word
          boolean allspaces = true;
          for (int i = spacePosition + 1; i < delimiterPosition; i++)
          {
            if (buffer.charAt(i) != ' ')
            {
              allspaces = false;
              break;
            }
          }
          
          // The word then runs up to the delimiter, so the spaces before it stay part of the word.
          if (allspaces)
            spacePosition = delimiterPosition;
        }
      }
    }
    
    if (spacePosition == -1)
      return null;
    
    // On an empty buffer the word is an empty string.
    String word = buffer.substring(0, spacePosition);
    
    if (bricks != null)
    {
      bricks.add(word);
      
      // The separator brick is the delimiter when it ended the word, and a single space otherwise.
      if (delimiterPosition >=0 && (spacePosition < 0 || delimiterPosition == spacePosition))
        bricks.add(delimiter);
      else
        bricks.add(" ");
    }
    
    // Removes the word plus one separator character. StringBuffer limits the end to the buffer
    // length, so an empty buffer is left unchanged.
    buffer.delete(0, spacePosition + 1);
    return word;
  }
}
