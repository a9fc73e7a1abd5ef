/*
 * Declares two private string keys, usable only inside this file.
 */
package pro.daltatro.daltatro_avto_n_demo

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
