package app.model

import g.r.u

/**
 * ItemAdapter inflates viewType as a layout resource id, so it must name one.
 */
open class Item : u() {
    var viewType: Int = 0
}
