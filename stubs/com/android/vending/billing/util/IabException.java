// Stand-in for the in-app billing helper's IabException (the stand-in never throws it).
package com.android.vending.billing.util;

public class IabException extends Exception {
}
