/*
 * Wraps a View test so it can be called directly, delegating each call.
 */
package app.ui.filter

import android.view.View

class ViewPredicate(val predicate: (view: View) -> Boolean) : (View) -> Boolean by predicate
