package pro.daltatro.daltatro_avto_n_demo

import android.graphics.Color

private const val TITLE = "title"

/**
 * Pattern for graph labels, e.g. 05.03 14:30 for day, month, hour, minute.
 */
const val formatGraph = "dd.MM HH:mm"
const val from_top_max = 10
const val from_top_min = 10
const val numberX = 4
const val graphSize: Float = 30f
const val legendSize: Float = 25f

val graphcolor = Color.parseColor("#000000")
val norma_color = Color.parseColor("#007700")
val low_color = Color.parseColor("#000099")
val hi_color = Color.parseColor("#FF0000")
val sleep_print = 3000L
val long_param = 20
