/*
 * Checks the rules getQueryString applies before a message is sent, and the exact query string
 * that a valid Notify builds. The checks run when the query string is built, not when a value is
 * set.
 */
package sydatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The rules a message must pass before it is sent.
 */
class ValidationTest
{
    @Test
    void blankQueryIsRefused()
    {
        // A query of only spaces counts as empty, and a later setQuery is checked the same way.
        assertEquals("Query was null or empty",
            assertThrows(Exception.class, () -> new DataBaseMessage("  ").getQueryString()).getMessage());

        DataBaseMessage msg = new DataBaseMessage("SELECT 1");
        msg.setQuery(" ");
        assertThrows(Exception.class, () -> msg.getQueryString());
    }

    @Test
    void notifyRulesAreChecked()
    {
        NotifyMessage noSerial = new NotifyMessage("resize", null, null, null);
        assertEquals("Activity/Serial/Outcome was null",
            assertThrows(Exception.class, () -> noSerial.getQueryString()).getMessage());

        // The outcome check is case-sensitive, so completed in lower case is refused.
        NotifyMessage badOutcome = new NotifyMessage("resize", "7", "completed", null);
        assertEquals("Outcome was invalid",
            assertThrows(Exception.class, () -> badOutcome.getQueryString()).getMessage());

        NotifyMessage noNextActivity = new NotifyMessage();
        noNextActivity.addNext(" ", "payload");
        assertEquals("Next Activity was null",
            assertThrows(Exception.class, () -> noNextActivity.getQueryString()).getMessage());
    }

    @Test
    void validNotifyBuildsItsQueryString() throws Exception
    {
        NotifyMessage msg = new NotifyMessage("A B", "7", "COMPLETED", null);
        msg.addNext("X");
        // The space in A B is form-encoded as +, and the null info sends no parameter. A next task
        // given only its activity still sends an empty payload and scope ANY, so the three next
        // parameters stay aligned by position, as the host reads them.
        assertEquals("activity=A+B&serial=7&outcome=COMPLETED&nextActivity=X&nextPayload=&nextScope=ANY",
            msg.getQueryString());
    }

    @Test
    void blankSubscribeActivityIsRefused()
    {
        SubscribeMessage msg = new SubscribeMessage();
        msg.addActivity("resize");
        msg.addActivity(" ");
        assertEquals("Activity was null",
            assertThrows(Exception.class, () -> msg.getQueryString()).getMessage());
    }
}
