/*
 * A ViewPager with touch swiping off until setSwipePagingEnabled(true) is called. While swiping is
 * off, both touch handlers return false, so children still get events and pages change only from
 * code.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

class SwipeLockableViewPager(context: Context, attrs: AttributeSet): androidx.viewpager.widget.ViewPager(context, attrs) {

    private var swipeEnabled: Boolean = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (swipeEnabled) super.onTouchEvent(event) else false

    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (swipeEnabled) super.onInterceptTouchEvent(event) else false
    }

    fun setSwipePagingEnabled(swipeEnabled: Boolean) {
        this.swipeEnabled = swipeEnabled
    }

}
