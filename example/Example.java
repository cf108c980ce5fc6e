/*
 * Drives one greet task through a single login, then runs a query and prints each row. Every
 * message goes through the one Connection read from the properties file named by args[0], in this
 * order: subscribe, queue, engage, notify completed.
 */
import java.util.Arrays;

import sydatra.Connection;
import sydatra.DataBaseMessage;
import sydatra.EngageMessage;
import sydatra.NotifyMessage;
import sydatra.SubscribeMessage;
import sydatra.XMLInterface;

/**
 * Takes one task through the server, then runs a query.
 * Run: java -cp target/classes example/Example.java sydatra.properties
 */
public class Example
{
    public static void main(String[] args)
    {
        Connection con = new Connection(args[0]);

        SubscribeMessage subscribe = new SubscribeMessage();
        subscribe.addActivity("greet");
        con.send(subscribe);

        NotifyMessage queue = new NotifyMessage();
        // With no scope given, the task is expected to go out with scope ANY, as ValidationTest
        // shows, so this same login may engage it.
        queue.addNext("greet", "Hello, " + con.getLogin());
        con.send(queue);

        EngageMessage engage = new EngageMessage();
        con.send(engage);
        XMLInterface task = engage.getTask();
        System.out.println("Engaged task " + task.getProperty("Serial") + " of " + task.getProperty("Activity")
            + ": " + task.getProperty("Payload"));

        NotifyMessage done = new NotifyMessage(task.getProperty("Activity"), task.getProperty("Serial"), "COMPLETED", "greeted");
        con.send(done);
        System.out.println("Completed: " + done.getStatus().getProperty("code"));

        DataBaseMessage query = new DataBaseMessage("SELECT 6 * 7 AS ANSWER, NULL AS NOTHING");
        con.send(query);
        for (String[] row : query.getDataArray())
            System.out.println(Arrays.toString(row));
    }
}
