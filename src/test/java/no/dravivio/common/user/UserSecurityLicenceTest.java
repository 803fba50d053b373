/*
 * Unit tests for user contexts, principals, the access controller and licence info holders, each
 * building its objects directly and asserting on their results. Several tests change process-wide
 * state (System.out, the security Policy, the application's access controller) and restore the
 * first two in finally blocks, so later tests see the normal settings.
 */
package no.dravivio.common.user;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.AccessControlException;
import java.security.Permission;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.Date;

import javax.security.auth.Subject;

import no.dravivio.common.as.ClientSessionPrincipal;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.lm.LicenseInfo;
import no.dravivio.common.lm.LicenseInfoHolder;
import no.dravivio.common.lm.NodeLockData;
import no.dravivio.common.msg.Msg;
import no.dravivio.common.security.BasicAxxAccessController;
import no.dravivio.common.security.IBasicAxxAccessController;

import org.junit.Test;

public class UserSecurityLicenceTest {

   /** An access controller of the application, named by the profile. */
   public static class OpenController implements IBasicAxxAccessController {
      public void checkPermission(Permission p) throws AccessControlException {
      }

      public boolean isAllowed(Permission p) {
         return true;
      }
   }

   @Test
   public void userContextFromTheSubjectOrTheGlobalDefault() {
      final UserContext global = new DefaultUserContext("global");
      // Outside any Subject, the lookup returns the context constructed first.
      assertSame(global, DefaultUserContext.getUserContext());
      final UserContext own = new DefaultUserContext("own");
      Subject withContext = new Subject();
      withContext.getPublicCredentials().add(own);
      // The cast picks the PrivilegedAction overload of Subject.doAs, since a bare method
      // reference would also match PrivilegedExceptionAction and be ambiguous.
      assertSame(own, Subject.doAs(withContext, (PrivilegedAction<UserContext>) DefaultUserContext::getUserContext));
      // A Subject without a context credential falls back to the default, which after the second
      // construction is expected to be "own", as the next line confirms.
      assertSame(own, Subject.doAs(new Subject(), (PrivilegedAction<UserContext>) DefaultUserContext::getUserContext));
      assertSame(own, DefaultUserContext.getDefaultUserContext());
   }

   @Test
   public void defaultCallbackPrintsTheMessage() {
      PrintStream out = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // Output is captured in a buffer and the original stream restored in finally, so a failing
      // send cannot leave System.out redirected.
      System.setOut(new PrintStream(buf));
      try {
         new DefaultUserContext("u").sendMessage(new Msg(Msg.CAT_USER, 1, "hello user"));
      } finally {
         System.setOut(out);
      }
      // Exact match, so the default callback is expected to print the message text with no line
      // separator.
      assertEquals("hello user", buf.toString());
   }

   @Test
   public void principalsCompareByName() {
      assertEquals(new DefaultPrincipal("ann"), new DefaultPrincipal("ann"));
      assertNotEquals(new DefaultPrincipal("ann"), new DefaultPrincipal("bob"));
      // A plain String with the same name is not equal, so equality also depends on the type.
      assertNotEquals(new DefaultPrincipal("ann"), "ann");
      // Finding an equal but distinct principal in a HashSet checks that hashCode agrees with
      // equals.
      assertTrue(new java.util.HashSet<Object>(java.util.Arrays.asList(new DefaultPrincipal("ann"))).contains(new DefaultPrincipal("ann")));
      assertEquals(new ClientSessionPrincipal("s1"), new ClientSessionPrincipal("s1"));
      assertNotEquals(new ClientSessionPrincipal("s1"), new ClientSessionPrincipal("s2"));
   }

   @Test
   public void accessControllerFollowsThePolicyOrTheProfilesClass() {
      Permission p = new RuntimePermission("dravivio.test");
      BasicAxxAccessController c = new BasicAxxAccessController();
      // Under the default policy this test permission is not granted.
      assertFalse(c.isAllowed(p));
      final Policy old = Policy.getPolicy();
      // Grants only the test permission by name and passes every other check to the old policy, so
      // the rest of the JVM keeps its normal permissions.
      Policy.setPolicy(new Policy() {
         public boolean implies(ProtectionDomain d, Permission perm) {
            return perm.getName().equals("dravivio.test") || old.implies(d, perm);
         }
      });
      try {
         assertTrue(c.isAllowed(p));
      } finally {
         Policy.setPolicy(old);
      }

      ServiceProfile profile = new ServiceProfile("sec");
      profile.setProperty("SOOEMPlugin.AccessController", OpenController.class.getName());
      // Creating the starter from this profile is expected to install the named class as the
      // global controller.
      ServiceStarter.create(profile);
      assertTrue(BasicAxxAccessController.getBasicAccessController() instanceof OpenController);
   }

   @Test
   public void licenceInfoIsCopiedAndPrinted() {
      // Epoch date; the expected text below formats it with the same pattern at runtime, so the
      // assertion holds in any default time zone.
      final Date exp = new Date(0);
      LicenseInfoHolder h = new LicenseInfoHolder(new LicenseInfo() {
         public String getFeature() {
            return "f1";
         }

         public Date getExpiryDate() {
            return exp;
         }

         public long getMaxActive() {
            return 5;
         }

         public int getCurrentActive() {
            return 2;
         }

         public boolean isNodeLocked() {
            return true;
         }

         public boolean verifyNodeLock() {
            return true;
         }

         public NodeLockData getNodeLockData() {
            return new NodeLockData("host1");
         }

         public String getSignature() {
            return "sig";
         }
      });
      assertEquals("sig", h.getSignature());
      assertTrue(h.verifyNodeLock());
      assertEquals("feature: f1, exp: " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(exp)
            + ", max: 5, cur: 2, node-locked: yes - node host1", h.toString());
   }
}
