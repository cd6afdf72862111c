/*
 * Declares an empty activity with no behaviour of its own.
 */
package com.selvovel.activity;

import android.app.Activity;

public class PrintActivity extends Activity
{
}
