/*
 * Declares an empty activity with no layout or behavior.
 */
package com.welnozo.welnozo

import android.support.v7.app.AppCompatActivity

class AccountKit : AppCompatActivity()
