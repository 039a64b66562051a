/*
 * Sends one text message through the Wireless Messaging API each time run is called, and as a
 * Runnable it can run on its own thread. Callers share the instance from getInstance, set address
 * and payload first, then read sentStatus.
 */
package main;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{

    private MessageConnection connection = null;
    private TextMessage textMessage = null;
    String address = "";
    String payload = "";
    private static SmsSender instance;
    /**
     * 1 after a send and 0 after any failure; volatile so that threads other than the sender see
     * the update.
     */
    public volatile int sentStatus;

    public static SmsSender getInstance()
    {
        if(instance == null)
        {
            instance = new SmsSender();
        }
        return instance;
    }

    public final void run()
    {
        try
        {
            connection = (MessageConnection)Connector.open((new StringBuffer()).append("sms://").append(address).toString());
            textMessage = (TextMessage)connection.newMessage("text");
            textMessage.setPayloadText(payload);
            connection.send(textMessage);
            sentStatus = 1;
        }
        catch(Exception e)
        {
            sentStatus = 0;
        }
        finally
        {
            try
            {
                // If opening failed, connection is null and the exception from this call is
                // swallowed.
                connection.close();
            }
            catch(Exception e)
            {
            }
        }
    }
}
