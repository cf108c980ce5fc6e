// Stand-in for the Sydatra server (the Activity Host), which cannot be had here: a small working
// replacement, in memory, that answers the library's requests for tests and the example. Queries run
// on an in-memory H2 database; subscriptions and tasks are kept in plain collections.
package activityhost;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import sydatra.Utilities;

public class ActivityHost
{
    /** A task queued by a Notify and handed out by an Engage. */
    private static class Task
    {
        String activity, serial, payload, scope, engagedBy, outcome;
    }

    private static final String OK = "  <Status code=\"OK\"/>\n";

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final List<Task> queue = new ArrayList<>();
    /** Tasks handed out by an Engage; a Notify closes each with its outcome. */
    private final List<Task> handed = new ArrayList<>();
    private final java.sql.Connection database;
    private int lastSerial = 0;

    /**
     * Starts the stand-in on the given port, 0 for a free one. The logins it accepts are the
     * server.login/server.passwd and server_IDENT.login/server_IDENT.passwd pairs of props.
     */
    public static HttpServer start(Properties props, int port) throws Exception
    {
        ActivityHost host = new ActivityHost(props);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", host::handle);
        server.start();
        return server;
    }

    /** Starts the stand-in on the port of server.url in the properties file named by args[0]. */
    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(args[0]))
        {
            props.load(in);
        }
        URL url = new URL(props.getProperty("server.url"));
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        start(props, port);
        System.out.println("Activity Host stand-in listening on " + url);
    }

    private ActivityHost(Properties props) throws SQLException
    {
        for (String key : props.stringPropertyNames())
        {
            String prefix = key.endsWith(".login") ? key.substring(0, key.length() - ".login".length()) : "";
            if (prefix.equals("server") || prefix.startsWith("server_"))
                passwords.put(props.getProperty(key), props.getProperty(prefix + ".passwd"));
        }
        database = DriverManager.getConnection("jdbc:h2:mem:");
    }

    private void handle(HttpExchange exchange)
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        String login = first(params, "login");
        String reply;
        try
        {
            if (login == null || !passwords.containsKey(login) || !passwords.get(login).equals(first(params, "passwd")))
                reply = error("Wrong login or password", path);
            else if (path.equals("/xml/database.jsp"))
                reply = database(first(params, "query"));
            else if (path.equals("/xml/subscribe.jsp"))
                reply = subscribe(login, params.getOrDefault("activity", List.of()));
            else if (path.equals("/xml/notify.jsp"))
                reply = notify(login, params);
            else if (path.equals("/xml/engage.jsp"))
                reply = engage(login);
            else
                reply = error("Unknown path " + path, path);
        }
        catch (SQLException ex)
        {
            reply = error(ex.getMessage(), path);
        }
        try (OutputStream out = exchange.getResponseBody())
        {
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Sydatra>\n" + reply + "</Sydatra>\n")
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        }
        catch (java.io.IOException ex)
        {
            // The client went away; nothing is left to answer.
        }
    }

    private static String first(Map<String, List<String>> params, String name)
    {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static String error(String message, String path)
    {
        // EngageMessage reads an <Engage/> from every reply, errors too.
        return "  <Status code=\"ERROR\" message=\"" + Utilities.toXMLString(String.valueOf(message)) + "\"/>\n"
            + (path.equals("/xml/engage.jsp") ? "  <Engage/>\n" : "");
    }

    private static String element(String tag, String value)
    {
        return value == null ? "<" + tag + "/>" : "<" + tag + ">" + Utilities.toXMLString(value) + "</" + tag + ">";
    }

    private String database(String query) throws SQLException
    {
        try (Statement statement = database.createStatement())
        {
            if (!statement.execute(query))
                return "  <Status code=\"OK\" querytype=\"Update\"/>\n";
            StringBuilder sb = new StringBuilder("  <Status code=\"OK\" querytype=\"Select\"/>\n  <Row>");
            ResultSet rs = statement.getResultSet();
            int columns = rs.getMetaData().getColumnCount();
            for (int i = 1; i <= columns; ++i)
                sb.append(element("Header", rs.getMetaData().getColumnLabel(i)));
            sb.append("</Row>\n");
            while (rs.next())
            {
                sb.append("  <Row>");
                for (int i = 1; i <= columns; ++i)
                    sb.append(element("Data", rs.getString(i)));
                sb.append("</Row>\n");
            }
            return sb.toString();
        }
    }

    private String subscribe(String login, List<String> activities)
    {
        subscriptions.computeIfAbsent(login, k -> new HashSet<>()).addAll(activities);
        return OK;
    }

    private String notify(String login, Map<String, List<String>> params)
    {
        String activity = first(params, "activity"), serial = first(params, "serial"), outcome = first(params, "outcome");
        if (activity != null || serial != null || outcome != null)
        {
            Task done = null;
            for (Task task : handed)
            {
                if (task.activity.equals(activity) && task.serial.equals(serial) && task.engagedBy.equals(login)
                    && task.outcome == null)
                    done = task;
            }
            if (done == null || outcome == null)
                return error("No open task " + activity + "/" + serial + " engaged by " + login, "");
            done.outcome = outcome;
        }
        List<String> nextActivities = params.getOrDefault("nextActivity", List.of());
        for (int i = 0; i < nextActivities.size(); ++i)
        {
            Task task = new Task();
            task.activity = nextActivities.get(i);
            task.payload = params.get("nextPayload").get(i);
            task.scope = params.get("nextScope").get(i);
            task.serial = String.valueOf(++lastSerial);
            queue.add(task);
        }
        return OK;
    }

    private String engage(String login)
    {
        Set<String> subscribed = subscriptions.getOrDefault(login, Set.of());
        for (Iterator<Task> it = queue.iterator(); it.hasNext();)
        {
            Task task = it.next();
            if (subscribed.contains(task.activity) && (task.scope.equals("ANY") || task.scope.equals(login)))
            {
                it.remove();
                task.engagedBy = login;
                handed.add(task);
                return OK + "  <Engage>" + element("Activity", task.activity)
                    + element("Serial", task.serial) + element("Payload", task.payload) + "</Engage>\n";
            }
        }
        return "  <Status code=\"RETRY\" delay=\"1\"/>\n  <Engage/>\n";
    }
}
