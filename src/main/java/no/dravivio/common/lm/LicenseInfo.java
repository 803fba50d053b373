package no.dravivio.common.lm;

import java.util.Date;

/**
 * The information of a license for a feature.
 */
public interface LicenseInfo
{
    public String getFeature();

    public Date getExpiryDate();

    public long getMaxActive();

    public int getCurrentActive();

    public boolean isNodeLocked();

    public boolean verifyNodeLock();

    public NodeLockData getNodeLockData();

    public String getSignature();
}
