/*
 * Turns a server error code into a long toast with a matching string resource, and for codes 32800
 * to 32802 also logs the user out through AppUtils. The order differs between codes: 32800 and
 * 32802 log out before the toast, while 32801 shows the toast first. A code with no case does
 * nothing. Because the parameter is a boxed Integer, a null code throws NullPointerException when
 * the switch unboxes it.
 */
package com.prinotec.road;

import android.content.Context;
import android.widget.Toast;

import com.prinotec.road.utils.AppUtils;

/**
 * Error list for application
 */
public class ErrorList {

    /**
     * Shows the error text for the given code as a toast
     *
     * @param code - error code
     */
    public static void getErrorList(Integer code, Context context) {
        // The context must be able to show a Toast and resolve strings; both Toast.makeText and
        // getString depend on it.
        switch (code) {
            case 32800:
                // This is the only case that passes an extra false argument to logoutAppUser.
                AppUtils.logoutAppUser(context, false);
                Toast.makeText(context, context.getString(R.string.error_32800), Toast.LENGTH_LONG).show();
                break;
            case 32801:
                Toast.makeText(context, context.getString(R.string.error_32801), Toast.LENGTH_LONG).show();
                AppUtils.logoutAppUser(context);
                break;
            case 32802:
                AppUtils.logoutAppUser(context);
                Toast.makeText(context, context.getString(R.string.error_32802), Toast.LENGTH_LONG).show();
                break;
            case 32803:
                Toast.makeText(context, context.getString(R.string.error_32803), Toast.LENGTH_LONG).show();
                break;
            case 32804:
                Toast.makeText(context, context.getString(R.string.error_32804), Toast.LENGTH_LONG).show();
                break;
            case 32805:
                Toast.makeText(context, context.getString(R.string.error_32805), Toast.LENGTH_LONG).show();
                break;
            case 32807:
                Toast.makeText(context, context.getString(R.string.error_32807), Toast.LENGTH_LONG).show();
                break;
            case 32808:
                Toast.makeText(context, context.getString(R.string.error_32808), Toast.LENGTH_LONG).show();
                break;
            case 32809:
                Toast.makeText(context, context.getString(R.string.error_32809), Toast.LENGTH_LONG).show();
                break;
            case 32810:
                Toast.makeText(context, context.getString(R.string.error_32810), Toast.LENGTH_LONG).show();
                break;
            case 32811:
                Toast.makeText(context, context.getString(R.string.error_32811), Toast.LENGTH_LONG).show();
                break;
            case 32812:
                Toast.makeText(context, context.getString(R.string.error_32812), Toast.LENGTH_LONG).show();
                break;
            // Code 1004 reuses the error_32804 message instead of a text of its own.
            case 1004:
                Toast.makeText(context, context.getString(R.string.error_32804), Toast.LENGTH_LONG).show();
                break;
        }

    }

}
