/*
 * Sends each kind of message through Connection to one in-process ActivityHost server that the
 * whole class shares. Setup starts the host, then writes the properties file that every test reads
 * by path. The host keeps its table, subscriptions and queue across tests, so each test uses its
 * own activity names.
 */
package sydatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import activityhost.ActivityHost;

/**
 * Each job sent through Connection to the server stand-in in stubs/.
 */
class ConnectionTest
{
    @TempDir
    static Path dir;
    static HttpServer server;
    static String propfile;

    @BeforeAll
    static void startServer() throws java.lang.Exception
    {
        Properties props = new Properties();
        props.setProperty("server.login", "client");
        props.setProperty("server.passwd", "secret");
        props.setProperty("server_worker.login", "worker");
        props.setProperty("server_worker.passwd", "worker-secret");
        // Port 0 binds a free port, and the URL is added only once that port is known. The host
        // reads its logins now, before the intruder pair exists, so for login worker it knows only
        // worker-secret.
        server = ActivityHost.start(props, 0);

        props.setProperty("server.url", "http://localhost:" + server.getAddress().getPort());
        props.setProperty("server_intruder.login", "worker");
        props.setProperty("server_intruder.passwd", "guess");
        propfile = dir.resolve("sydatra.properties").toString();
        try (FileOutputStream out = new FileOutputStream(propfile))
        {
            props.store(out, null);
        }
    }

    @AfterAll
    static void stopServer()
    {
        server.stop(0);
    }

    @Test
    void identSelectsItsLoginAndPassword()
    {
        Connection worker = new Connection(propfile, "worker");
        assertEquals("worker", worker.getLogin());
        SubscribeMessage msg = new SubscribeMessage();
        msg.addActivity("nothing");
        worker.send(msg);
        assertEquals("OK", msg.getStatus().getProperty("code"));

        // The intruder ident gives login worker with password guess. The same message is sent
        // again, so its status should turn to ERROR.
        new Connection(propfile, "intruder").send(msg);
        assertEquals("ERROR", msg.getStatus().getProperty("code"));
    }

    @Test
    void databaseReturnsHeaderAndRows()
    {
        Connection con = new Connection(propfile);
        con.send(new DataBaseMessage("CREATE TABLE item(id INT, name VARCHAR(20))"));
        DataBaseMessage insert = new DataBaseMessage("INSERT INTO item VALUES (1, 'a<b'), (2, NULL)");
        con.send(insert);
        assertEquals("OK", insert.getStatus().getProperty("code"));
        // An INSERT gets a reply of querytype Update with no rows, which is read back as a null
        // data array.
        assertNull(insert.getDataArray());

        DataBaseMessage select = new DataBaseMessage("SELECT id, name FROM item ORDER BY id");
        con.send(select);
        // The first row holds the column labels, in upper case from H2. The value 'a<b' survives
        // escaping in the XML reply, and SQL NULL, which the host writes as an empty Data element,
        // comes back as null.
        assertArrayEquals(new String[][] { { "ID", "NAME" }, { "1", "a<b" }, { "2", null } }, select.getDataArray());
    }

    @Test
    void engagedTaskIsNotifiedCompleted()
    {
        Connection client = new Connection(propfile);
        Connection worker = new Connection(propfile, "worker");
        SubscribeMessage subscribe = new SubscribeMessage();
        subscribe.addActivity("resize");
        worker.send(subscribe);

        NotifyMessage queue = new NotifyMessage();
        // Scope worker lets only that login engage the task, and the space in the payload must
        // survive URL encoding.
        queue.addNext("resize", "photo 1.png", "worker");
        client.send(queue);

        EngageMessage engage = new EngageMessage();
        worker.send(engage);
        XMLInterface task = engage.getTask();
        assertEquals("resize", task.getProperty("Activity"));
        assertNotNull(task.getProperty("Serial"));
        assertEquals("photo 1.png", task.getProperty("Payload"));

        // The host closes only an open task with this activity and serial that this same login
        // engaged.
        NotifyMessage done = new NotifyMessage("resize", task.getProperty("Serial"), "COMPLETED", "done");
        worker.send(done);
        assertEquals("OK", done.getStatus().getProperty("code"));
    }

    @Test
    void engageRetriesUntilATaskIsQueued() throws java.lang.Exception
    {
        Connection worker = new Connection(propfile, "worker");
        SubscribeMessage subscribe = new SubscribeMessage();
        subscribe.addActivity("wait");
        worker.send(subscribe);

        EngageMessage engage = new EngageMessage();
        // With false, the RETRY reply comes back as is, since no wait task exists yet.
        worker.send(engage, false);
        assertEquals("RETRY", engage.getStatus().getProperty("code"));

        Thread producer = new Thread(() -> {
            NotifyMessage queue = new NotifyMessage();
            queue.addNext("wait", "later");
            new Connection(propfile).send(queue);
        });
        producer.start();
        // This send is expected to keep asking while the host answers RETRY, and to return once
        // the producer has queued the task.
        worker.send(engage);
        producer.join();
        assertEquals("OK", engage.getStatus().getProperty("code"));
        assertEquals("later", engage.getTask().getProperty("Payload"));
    }

    @Test
    void missingPropertyFileEndsTheVMWithStatusOne() throws java.lang.Exception
    {
        Process child = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", "target/classes", "example/Example.java", dir.resolve("missing.properties").toString())
            .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from stalling on a full pipe. Because
        // stderr is merged, one read drains both, and the text becomes the assertion message.
        String output = new String(child.getInputStream().readAllBytes());
        assertEquals(1, child.waitFor(), output);
    }
}
