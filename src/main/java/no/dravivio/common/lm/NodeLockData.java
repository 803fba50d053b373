package no.dravivio.common.lm;

/**
 * The data that locks a license to a node.
 */
public class NodeLockData
{
    private String node;

    public NodeLockData(String node)
    {
        this.node = node;
    }

    public String toString()
    {
        return "node " + node;
    }
}
