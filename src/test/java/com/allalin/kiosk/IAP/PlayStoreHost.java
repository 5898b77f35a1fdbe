package com.allalin.kiosk.IAP;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.RuntimeEnvironment;

/** The host's part for the Play Store stand-in: Robolectric hands it to whoever binds the billing service. */
public class PlayStoreHost {

    /** Registers a fresh stand-in for the billing service's bind intent and returns it. */
    public static InAppBillingService install() {
        Application app = RuntimeEnvironment.getApplication();
        // A new instance per call, so SKUs and purchases from an earlier test do not carry over.
        InAppBillingService standIn = new InAppBillingService(app);
        // Action and package must match the intent the app binds with. A bind with any other
        // intent gets no service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), standIn);
        return standIn;
    }
}
