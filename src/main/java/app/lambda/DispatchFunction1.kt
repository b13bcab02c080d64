package app.lambda

import placement.PlaceableItem
import placement.PlacementScope

class DispatchFunction1(
    @JvmField val target: PlaceableItem,
    @JvmField val kind: Int
) : Function1<Any?, Unit> {

    /**
     * Every kind places the item at offset (0, 0). Kinds 0 and 1 use place, kind 2 uses
     * placeDirect, and all others use placeRelative.
     */
    override fun invoke(scope: Any?) {
        when (kind) {
            0 -> PlacementScope.place(scope as PlacementScope, target, 0, 0)
            1 -> PlacementScope.place(scope as PlacementScope, target, 0, 0)
            2 -> PlacementScope.placeDirect(scope as PlacementScope, target, 0, 0)
            3 -> PlacementScope.placeRelative(scope as PlacementScope, target, 0, 0)
            4 -> PlacementScope.placeRelative(scope as PlacementScope, target, 0, 0)
            5 -> PlacementScope.placeRelative(scope as PlacementScope, target, 0, 0)
            else -> PlacementScope.placeRelative(scope as PlacementScope, target, 0, 0)
        }
    }
}
