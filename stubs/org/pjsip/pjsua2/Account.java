// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

/**
 * The stand-in registrar accepts an account whose config has an id URI, a registrar and a
 * credential with a user and a password (200), and refuses any other (401).
 */
public class Account {
    private boolean valid;
    private boolean registered;

    public void create(AccountConfig cfg) throws Exception {
        valid = true;
        boolean credential = false;
        for (AuthCredInfo cred : cfg.getSipConfig().getAuthCreds()) {
            credential |= !isEmpty(cred.getUsername()) && !isEmpty(cred.getData());
        }
        registered = credential && !isEmpty(cfg.getIdUri()) && !isEmpty(cfg.getRegConfig().getRegistrarUri());
        onRegState(new OnRegStateParam(registered ? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_UNAUTHORIZED));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public boolean isValid() {
        return valid;
    }

    boolean isRegistered() {
        return valid && registered;
    }

    public void delete() {
        valid = false;
        registered = false;
    }

    public void onRegState(OnRegStateParam prm) {
    }
}
