package com.welrira.axiom;

import com.welrira.extranet.dataxfer.GenericParser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Title:		DatabaseManager
 * Description:	The program's two database connections and the named statements that run SQL on them.
 *				"db" carries the screens' work; "synchronizeddb" carries work that commits on its own
 *				(Params.setSecurityEnabled, IDGenerator), so a rollback of "db" does not undo it. Neither
 *				connection commits by itself. Each statement name is its own Statement, so a ResultSet
 *				read on one name stays open while others run; running a name again closes its last one.
 */
public class DatabaseManager {

    private static Hashtable<String, Connection> connections = new Hashtable<String, Connection>();
    private static Hashtable<String, Statement> statements = new Hashtable<String, Statement>();

    /**
     * Connects to the database named by Params (database, db_server, db_port, db_name, db_username,
     * db_password) and fills Params.driver and Params.db_url. With create set, the database is made
     * first (Setup): a new Derby database, then the tables and starting rows of
     * Params.databaseSchemaFile. Without it an existing database is opened.
     */
    public static void OpenDBConnections(boolean create) throws Exception {
        String server = Params.db_server + ":" + Params.db_port;
        String createOption = "";

        if ("DERBY".equalsIgnoreCase(Params.database)) {
            // Application starts the Derby network server, so the client driver is used. Text is
            // compared without regard to case, as the other supported databases do.
            Params.driver = "org.apache.derby.jdbc.ClientDriver";
            Params.db_url = "jdbc:derby://" + server + "/" + Params.db_name;
            createOption = ";create=true;collation=TERRITORY_BASED:SECONDARY";
        } else if ("MSACCESS".equalsIgnoreCase(Params.database)) {
            Params.driver = "net.ucanaccess.jdbc.UcanaccessDriver";
            Params.db_url = "jdbc:ucanaccess://" + Params.db_name;
        } else if ("SQLSERVER".equalsIgnoreCase(Params.database)) {
            Params.driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            Params.db_url = "jdbc:sqlserver://" + server + ";databaseName=" + Params.db_name;
        } else if ("MYSQL".equalsIgnoreCase(Params.database)) {
            Params.driver = "com.mysql.cj.jdbc.Driver";
            Params.db_url = "jdbc:mysql://" + server + "/" + Params.db_name;
        } else if ("POSTGRESQL".equalsIgnoreCase(Params.database)) {
            Params.driver = "org.postgresql.Driver";
            Params.db_url = "jdbc:postgresql://" + server + "/" + Params.db_name;
        } else {
            throw new Exception("Unsupported database " + Params.database);
        }
        Class.forName(Params.driver);

        // No user name means the database's default user.
        Properties login = new Properties();
        if (!Params.db_username.equals("")) {
            login.put("user", Params.db_username);
            login.put("password", Params.db_password);
        }

        Connection db = DriverManager.getConnection(Params.db_url + (create ? createOption : ""), login);
        db.setAutoCommit(false);
        Connection synchronizeddb = DriverManager.getConnection(Params.db_url, login);
        synchronizeddb.setAutoCommit(false);

        connections.put("db", db);
        connections.put("synchronizeddb", synchronizeddb);
        statements.put("db_statement", db.createStatement());
        statements.put("db_statement2", db.createStatement());
        statements.put("db_statement3", db.createStatement());
        statements.put("db_statement4", db.createStatement());
        statements.put("synchronizeddb_statement", synchronizeddb.createStatement());

        if (create) {
            // The parser walks the schema file (a class path resource) as it is made.
            new SchemaParser(Params.databaseSchemaFile);
        }
    }

    /**
     * Closes the statements and connections. Uncommitted work is rolled back; errors are ignored,
     * since the program is ending.
     */
    public static void CloseDBConnections() {
        for (Statement statement : statements.values()) {
            try {
                statement.close();
            } catch (SQLException e) {
            }
        }
        for (Connection connection : connections.values()) {
            try {
                connection.rollback();
                connection.close();
            } catch (SQLException e) {
            }
        }
        statements.clear();
        connections.clear();
    }

    public static ResultSet executeQuery(String statementName, String sql) throws SQLException {
        return getStatement(statementName).executeQuery(sql);
    }

    public static int executeUpdate(String statementName, String sql) throws SQLException {
        return getStatement(statementName).executeUpdate(sql);
    }

    public static void commit(String connectionName) throws SQLException {
        getConnection(connectionName).commit();
    }

    public static void rollback(String connectionName) throws SQLException {
        getConnection(connectionName).rollback();
    }

    /**
     * For SQL that takes values as parameters (IDGenerator, the schema's rows). The caller closes it.
     */
    static PreparedStatement prepareStatement(String connectionName, String sql) throws SQLException {
        return getConnection(connectionName).prepareStatement(sql);
    }

    private static Statement getStatement(String statementName) throws SQLException {
        Statement statement = statements.get(statementName);
        if (statement == null) {
            throw new SQLException("No open database statement " + statementName);
        }
        return statement;
    }

    private static Connection getConnection(String connectionName) throws SQLException {
        Connection connection = connections.get(connectionName);
        if (connection == null) {
            throw new SQLException("No open database connection " + connectionName);
        }
        return connection;
    }

    /**
     * Creates one <table> of the schema file: its columns and primary key, then its rows, then
     * commits. Row values are strings that the database converts to each column's type; a
     * missing attribute is NULL.
     */
    private static void createTable(Element table) throws SQLException {
        String tableName = table.getAttribute("name");
        Vector<String> columns = new Vector<String>();
        Vector<Element> rows = new Vector<Element>();
        String definition = "";
        String parameters = "";

        NodeList children = table.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) {
                continue;
            }
            Element child = (Element) children.item(i);
            if (child.getTagName().equals("column")) {
                columns.addElement(child.getAttribute("name"));
                definition += ", " + child.getAttribute("name") + " " + child.getAttribute("type")
                        + (child.getAttribute("nullable").equals("false") ? " NOT NULL" : "");
                parameters += ", ?";
            } else if (child.getTagName().equals("primarykey")) {
                definition += ", PRIMARY KEY (" + child.getAttribute("columns") + ")";
            } else if (child.getTagName().equals("row")) {
                rows.addElement(child);
            }
        }
        executeUpdate("db_statement", "CREATE TABLE " + tableName + " (" + definition.substring(2) + ")");

        if (rows.size() > 0) {
            PreparedStatement insert = prepareStatement("db", "INSERT INTO " + tableName
                    + " (" + String.join(", ", columns) + ") VALUES (" + parameters.substring(2) + ")");
            ParameterMetaData types = insert.getParameterMetaData();
            for (Element row : rows) {
                for (int i = 0; i < columns.size(); i++) {
                    if (row.hasAttribute(columns.elementAt(i))) {
                        // The scale keeps a DECIMAL's places, which setObject without it drops.
                        insert.setObject(i + 1, row.getAttribute(columns.elementAt(i)), types.getParameterType(i + 1),
                                types.getScale(i + 1));
                    } else {
                        insert.setNull(i + 1, types.getParameterType(i + 1));
                    }
                }
                insert.executeUpdate();
            }
            insert.close();
        }
        commit("db");
    }

    /**
     * Walks the schema file and creates each <table> in file order. It keeps no fields, since the
     * walk runs in GenericParser's constructor.
     */
    private static class SchemaParser extends GenericParser {

        SchemaParser(String xmlFile) throws IOException, SAXException {
            super(xmlFile);
        }

        public void documentNode(Node node) throws IOException {
            processChildren(node);
        }

        public void elementNode(Node node) throws IOException {
            if (!node.getNodeName().equals("table")) {
                processChildren(node);
                return;
            }
            try {
                createTable((Element) node);
            } catch (SQLException ex) {
                throw new IOException("Table " + ((Element) node).getAttribute("name") + ": " + ex.getMessage()
                        + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), ex);
            }
        }

        public void textNode(Node node) {
        }

        public void cdatasectionNode(Node node) {
        }

        public void commentNode(Node node) {
        }

        public void processinstructionNode(Node node) {
        }

        public void entityreferenceNode(Node node) {
        }

        public void documenttypeNode(Node node) {
        }

        public void attributeNode(Node elementNode, Node node) {
        }
    }
}
