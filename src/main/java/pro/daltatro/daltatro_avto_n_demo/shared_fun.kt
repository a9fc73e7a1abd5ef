/*
 * Declares an empty class named shared_fun with no members.
 */
package pro.daltatro.daltatro_avto_n_demo

class shared_fun
