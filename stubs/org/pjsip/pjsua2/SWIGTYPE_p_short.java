// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

/** An opaque pointer to native sample data. */
public class SWIGTYPE_p_short {
}
