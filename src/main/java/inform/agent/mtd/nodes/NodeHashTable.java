/*
 * Indexes the metadata tree's account nodes by id and by name as the base table appends nodes, and
 * answers account and user lookups from those indexes. Each read of the shared indexes locks the
 * inherited nodes collection. The bulk readers copy into arrays, so callers can iterate without
 * holding the lock. When the server descriptor enables the users table, user lookups first ask
 * VirtualUser and then fall back to the account nodes. buildChildrenCache hands the lost-node set
 * to the base table, and processLostNodes adds a lost+found folder under the server node when that
 * set is not empty.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.agent.Core;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.request.NodeStatus;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NodeHashTable extends AbstractNodeHashTable {

    public NodeHashTable(MtdCache mtdCache) {
        this.mtdCache = mtdCache;
    }


    @Override
    protected void appending(Node node) {
        // Only account nodes are indexed. One name can map to several accounts, so each name keeps
        // its own set, created the first time that name is seen.
        if (node instanceof AccountNode) {
            accountNodes.add((AccountNode) node);
            final String name = node.getName();
            DoubleHash<AccountNode> accounts = accountsByName.get(name);
            if (accounts == null)
                accountsByName.put(name, accounts = new DoubleHash<>());
            accounts.add((AccountNode) node);
        }
    }

    public AccountNode getAccount(double id) {
        synchronized (nodes) {
            return accountNodes.get(id);
        }
    }

    public DoubleHash<AccountNode> getAccountsWithName(String name) {
        synchronized (nodes) {
            return accountsByName.get(name);
        }
    }

    public UserNode getUserNodeByName(String name, boolean external) throws InformException {
        // External lookups ask the users table first. A null result falls through to the account
        // nodes, while I/O or SQL failures are rethrown as InformException.
        if (external && MtdEngine.serverNode().descriptor().useUsersTable) {
            try {
                final VirtualUser user = VirtualUser.getUser(name);
                if (user != null)
                    return user;
            } catch (IOException | SQLException e) {
                throw InformException.wrap(e);
            }
        }
        synchronized (nodes) {
            final DoubleHash<AccountNode> accounts = accountsByName.get(name);
            if (accounts != null) {
                // Returns the first account with that name, in the set's iteration order, that is
                // a user outside trash; blocked accounts are not skipped here. checkLoaded runs
                // first so that getType reads loaded data.
                for (AccountNode node : accounts) {
                    node.checkLoaded();
                    // type 3 is a user account
                    if (node.getType() == 3 && !node.isInTrashRecursive(this))
                        return (UserNode) node;
                }
            }
            return null;
        }
    }

    public UserNode[] findUsersIgnoreCase(String name) throws InformException {
        if (MtdEngine.serverNode().descriptor().useUsersTable) {
            try {
                final VirtualUser user = VirtualUser.getUser(name);
                if (user != null)
                    return new UserNode[]{user};
            } catch (IOException | SQLException e) {
                throw InformException.wrap(e);
            }
        }

        int count = 0;
        UserNode[] accounts;
        synchronized (nodes) {
            // The array is sized for every account and then trimmed to the number of matches; for
            // example, 40 accounts with 2 matches yield a two-element array.
            accounts = new UserNode[accountNodes.size()];
            for (AccountNode node : accountNodes) {
                node.checkLoaded();
                // Unlike getUserNodeByName, this scans every account, compares names ignoring
                // case, and skips blocked accounts.
                if (!node.isBlocked() && node.getType() == 3 && name.equalsIgnoreCase(node.getName()) && !node.isInTrashRecursive(this))
                    accounts[count++] = (UserNode) node;
            }
        }
        return Arrays.copyOf(accounts, count);
    }

    public AccountNode[] getAccounts() throws InformException {
        int count = 0;
        AccountNode[] accounts;
        // The copy is made under the lock, so the array length equals the account count at that
        // moment.
        synchronized (nodes) {
            accounts = new AccountNode[accountNodes.size()];
            for (AccountNode node : accountNodes) {
                assert count < accounts.length;
                node.checkLoaded();
                accounts[count++] = node;
            }
        }
        return accounts;
    }

    public boolean containsAdminAccount() throws InformException {
        synchronized (nodes) {
            for (AccountNode node : accountNodes) {
                node.checkLoaded();
                // An administrator counts only if it is an unblocked user account that is not
                // under trash.
                if (!node.isBlocked() && node.getType() == 3 && !node.isInTrashRecursive(this) && ((UserNode) node).getRole() == UserRole.ADMIN)
                    return true;
            }
            return false;
        }
    }

    public void init() throws InterruptedException, InformException {
        synchronized (nodes) {
            // The set is rebuilt on each call from nodes whose initNode left them needing a
            // content attribute, and it is handed over later through getUnsettedContentAttrNodes.
            contentAttrNodes = new DoubleHash<>();
            for (Node node : nodes) {
                node.initNode(mtdCache);
                if (node.needCreateContentAttr()) {
                    contentAttrNodes.add(node);
                }
            }
        }
    }

    @Override
    protected void processLostNodes(HashMap<Node, ArrayList<Node>> childrenCache) {

        // Node 9.0 is created only when lost nodes exist and no node has that id; its parent 2.0
        // is the id the server node asserts for itself.
        if (!lostNodes.empty() && nodes.get(9.0) == null) //ensure that "lost+found node" exists
        {
            final NodeRecord rec = new NodeRecord(NodeStatus.MODIFIED);
            rec.setId(9.0);
            rec.setType(0);
            rec.setParentId(2.0);
            rec.setName("lost+found");
            final long time = System.currentTimeMillis();
            rec.setCreationTime(time);
            rec.setModificationContentTime(time);
            rec.setModificationAttributeTime(time);

            final Node lostFound = new LostFoundNode(rec);
            lostFound.checkLoaded();
            lostFound.afterCreateSystem();
            nodes.add(lostFound);

            // The parent must already have an entry in childrenCache, so that the new folder is
            // listed among its children.
            childrenCache.get(nodes.get(lostFound.getParentId())).add(lostFound);

            lostFound.applyChanges();
        }

    }


    public void buildChildrenCache() throws InformException {
        buildChildrenCache(lostNodes);
    }


    public double[] getLostNodes() {
        double[] result;
        synchronized (nodes) {
            result = new double[lostNodes.size()];
            int idx = 0;
            for (Node n : lostNodes)
                result[idx++] = n.getId();
        }
        return result;
    }

    public void buildRoles() throws InformException {
        long t = System.currentTimeMillis();
        AccountNode[] accountNodes;
        synchronized (nodes) {
            accountNodes = this.accountNodes.toArray(new AccountNode[this.accountNodes.size()]);	//avoid synchronized
        }
        // effectiveGroups runs on the snapshot outside the lock, and the log reports the elapsed
        // milliseconds for the whole pass.
        for (AccountNode n : accountNodes)
            n.effectiveGroups();
        Core.logger.info("roles built in {}ms", (System.currentTimeMillis() - t));
    }


    public synchronized DoubleHash<Node> getUnsettedContentAttrNodes() {
        synchronized (nodes) {
            // The collected set is handed over and the field is cleared; an empty set is returned
            // as null.
            final DoubleHash<Node> unsettedNodes = contentAttrNodes;
            contentAttrNodes = null;
            return unsettedNodes.empty() ? null : unsettedNodes;
        }
    }


    private final MtdCache mtdCache;

    private final DoubleHash<Node> lostNodes = new DoubleHash<>();

    private DoubleHash<Node> contentAttrNodes = null;

    private final DoubleHash<AccountNode> accountNodes = new DoubleHash<>();

    /**
     * Keyed by the exact name string, so lookups through this map are case-sensitive.
     */
    private final Map<String, DoubleHash<AccountNode>> accountsByName = new HashMap<>();


}
