package com.cytatix.rapidid.sync;

import com.cytatix.rapidid.RapididApplication;
import com.cytatix.rapidid.bean.License;
import com.cytatix.rapidid.util.CurrentLicense;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.UUID;

/**
 * Puts the program past the licence gate from test code: sets CurrentLicense's static state by
 * reflection (no licence file or key is made). Its main starts the program and then does so, for
 * a second host in the tests and for tries by hand.
 */
public final class ProPlusHost {

    /** Printed once the program runs with the pro+ licence. */
    public static final String READY = "pro+ licence set";

    public static void main(String[] args) throws Exception {
        RapididApplication.main(args);
        set("pro+", true, false);
        System.out.println(READY);
    }

    /** Sets the licence type and state; returns the licence as it was, for {@link #restore}. */
    public static Object[] set(String type, boolean active, boolean expired) throws Exception {
        Object[] before = {field("license").get(null), field("activatedLicense").get(null), field("expiredLicense").get(null)};
        License license = new License();
        license.setLicenseKey(UUID.randomUUID());
        license.setLicenseType(type);
        license.setExpiryDate(new Date(System.currentTimeMillis() + (expired ? -1 : 1) * 86_400_000L));
        restore(new Object[] {license, active, expired});
        return before;
    }

    public static void restore(Object[] state) throws Exception {
        field("license").set(null, state[0]);
        field("activatedLicense").set(null, state[1]);
        field("expiredLicense").set(null, state[2]);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = CurrentLicense.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
