package pro.daltatro.daltatro_avto_n_demo

/**
 * Keys carry the package name as a prefix so they cannot clash with other apps' intent actions and
 * extras.
 */
private const val ACTION_FOO = "pro.daltatro.daltatro_avto_n_demo.action.FOO"
private const val ACTION_BAZ = "pro.daltatro.daltatro_avto_n_demo.action.BAZ"

private const val EXTRA_PARAM1 = "pro.daltatro.daltatro_avto_n_demo.extra.PARAM1"
private const val EXTRA_PARAM2 = "pro.daltatro.daltatro_avto_n_demo.extra.PARAM2"
