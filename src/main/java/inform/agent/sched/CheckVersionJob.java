/*
 * Periodically tells live clients that a newer recommended client version exists. run groups
 * clients by product folder, version and channel, and looks up the recommended update once per
 * group. It caches a VersionTopic per group key; a topic builds its notification text on first
 * send and reuses it afterwards. For the "phx" product a topic notifies each client IP address at
 * most once. needRun decides from Ini settings and the elapsed period whether the job is due.
 */
package inform.agent.sched;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.CancelRequestException;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ProductInfo;
import inform.agent.VersionInfo;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.agent.scripts.notify.Notification;
import inform.agent.scripts.notify.Topic;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CheckVersionJob implements Runnable
{
    public final int CHECK_INTERVAL;
    public CheckVersionJob()
    {
        // Ini gives the period in minutes; for example 60 becomes 60 * 60 * 1000 = 3600000 ms.
        CHECK_INTERVAL = Ini.NewVersionNotifyPeriod * 60 * 1000;
        lastRun = System.currentTimeMillis();
    }
    
    public long lastRun;
    public boolean needRun(long period)
    {
        // Due only when client update info is enabled and the elapsed period is strictly greater
        // than CHECK_INTERVAL.
        return !Ini.NoUpdateClientInfo &&
               period > CHECK_INTERVAL;
    }
    
    private static class VersionTopic extends Topic
    {
        final VersionInfo version = new VersionInfo();
        final VersionInfo currentVersion = new VersionInfo();
        final File update;
        final ProductInfo productInfo;
        /**
         * Addresses already notified through this topic; only the "phx" product tracks them,
         * otherwise it is null and every send goes out.
         */
        final Set<InetAddress> sended;

        VersionTopic(VersionInfo version, VersionInfo currentVersion, File update, ProductInfo productInfo)
        {
            super(2.0, true);
            this.version.assign(version);
            this.currentVersion.assign(currentVersion);
            this.update = update;
            this.productInfo = productInfo;
            sended = "phx".equals(productInfo.name()) ? new HashSet<InetAddress>() : null;
            isSystem = true;
            setText(null);
        }
        
        void send(Client client)
        throws IOException, InformException
        {
            if(sended != null)
            {
                InetAddress address = 
                        client.getSession().socketAddress().getAddress();
                // Set.add returns false for an address already in the set, so a second client from
                // the same address gets nothing.
                if(!sended.add(address))
                    return;
            }
            // The constructor sets the text to null, so the title, icons and change list are built
            // only on the first send and then shared by every client of this topic.
            if(getText() == null)
            {
                setText("Новая версия клиента " + version.toString());
                setIcon(9061.0);
                setAlertIcon(9060.0);
                Notification notification = createNotification(version.toString());
                notification.setText("Рекомендуется завершить работу с клиентом и обновить ПО");
                try
                {
                // If reading the change list fails, the error is logged and the notification still
                // goes out without it.
                String changes = ClientUpdateInfo.getChanges(update, currentVersion);
                if(changes != null)
                    notification.setText(notification.getText() + "\n\nСписок изменений:\n" +
                            changes);
                }
                catch(Throwable ex)
                {
                    Core.logger.warn("cannot fetch update changes", ex);
                }
                notification.setIcon(9061.0);
            }
            byte[] content = getContent();
            AlertingEngine.sendNotificationToClient(client, content, content.length);
        }
    }

    @Override
    public void run()
    {
        HashMap<String, VersionTopic> versionInfo = new HashMap<>();
        Collection<Client> clients = ClientSession.getClients();
        // A single scratch VersionInfo is reused for every client; it is cleared before each
        // recommended-version lookup and overwritten before each comparison.
        VersionInfo version = new VersionInfo();
        for(Client client: clients)
        {
            if(!client.isLive())
                continue;
            VersionInfo clientVersionInfo = client.getVersion();
            ProductInfo clientProductInfo = client.getProduct();
            // For example folder "client", version "5.1" and channel "stable" give the key
            // "client:5.1:stable".
            String key = clientProductInfo.folder() + ':' + 
                    clientVersionInfo.toString() + ':' + clientProductInfo.channel();
            VersionTopic topic = versionInfo.get(key);
            try
            {
                if(topic == null)
                {
                    version.clear();
                    File update = ClientUpdateInfo.getRecommendedVersion(clientVersionInfo, version, clientProductInfo);
                    if(update != null)
                    {
                        topic = new VersionTopic(version, clientVersionInfo, update, clientProductInfo);
                        versionInfo.put(key, topic);
                    }
                }
                // When no update is found, nothing is cached, so the next client with the same key
                // repeats the lookup.
                if(topic == null)
                    continue;
                // If the cached recommendation's channel differs from the client's, the topic is
                // dropped so the next client with that key looks it up again; this client is
                // skipped.
                if(Strings.equalsEmpty(topic.version.getChannel(), clientProductInfo.channel()))
                {
                    version.assign(topic.version);
                    // A notification is sent only to clients older than the recommended version.
                    if(clientVersionInfo.lessThen(version))
                        topic.send(client);
                }
                else
                    versionInfo.remove(key);
            }
            catch(CancelRequestException ex)
            {
                // Cancellation ends the whole run; any other error is logged and the loop moves on
                // to the next client.
                throw ex;
            }
            catch(Throwable ex)
            {
                Core.logger.error(null, ex);
            }
        }
    }
}
