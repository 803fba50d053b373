/*
 * Holds a fixed snapshot of another LicenseInfo. The copy constructor reads every value once,
 * including the result of the source's node lock check, and the getters then return those stored
 * values without going back to the source.
 */
package no.dravivio.common.lm;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds license information.
 */
public class LicenseInfoHolder implements LicenseInfo {

    private String feature;
    private long maximum;
    private int current;
    private NodeLockData lockData;
    private Date expiration;
    private boolean isLocked;
    private boolean lockVerified;
    private String signature;

    /**
     * Leaves every field at its default, so getFeature, getExpiryDate, getNodeLockData and
     * getSignature return null and the counts are zero.
     */
    public LicenseInfoHolder() {
    }

    public LicenseInfoHolder(LicenseInfo source) {
        // The feature name is interned, so the source must return a non-null feature.
        this.feature = source.getFeature().intern();
        this.maximum = source.getMaxActive();
        this.current = source.getCurrentActive();
        this.expiration = source.getExpiryDate();
        this.lockData = source.getNodeLockData();
        this.isLocked = source.isNodeLocked();
        this.lockVerified = source.verifyNodeLock();
        this.signature = source.getSignature();
    }

    public String getFeature() {
        return feature;
    }

    public Date getExpiryDate() {
        return expiration;
    }

    public long getMaxActive() {
        return maximum;
    }

    public int getCurrentActive() {
        return current;
    }

    public boolean isNodeLocked() {
        return isLocked;
    }

    /**
     * Returns the node lock verification result captured from the source.
     * @return
     */
    public boolean verifyNodeLock(){
        return lockVerified;
    }

    public NodeLockData getNodeLockData() {
        return lockData;
    }

    public String getSignature() {
        return signature;
    }

    public String toString() {
        // Builds text such as "feature: X, exp: never, max: 5, cur: 2, node-locked: no". A missing
        // expiry date prints as never, and for a node-locked license the lock data's own text
        // follows after " - ".
        String exp = "never";
        Date date = getExpiryDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (null != date) {
            exp = sdf.format(date);
        }
        return "feature: " + getFeature() +
                ", exp: " + exp +
                ", max: " + getMaxActive() +
                ", cur: " + getCurrentActive() +
                ", node-locked: " + (isNodeLocked() ? "yes" : "no") +
                (isNodeLocked() ? " - " + getNodeLockData().toString() : "");
    }
}
