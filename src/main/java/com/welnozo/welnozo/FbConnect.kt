/*
 * Declares an activity with no body, which only inherits AppCompatActivity behaviour.
 */
package com.welnozo.welnozo

import android.support.v7.app.AppCompatActivity

class FbConnect : AppCompatActivity()
