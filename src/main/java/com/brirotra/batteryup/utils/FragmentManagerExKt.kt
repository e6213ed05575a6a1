/*
 * FragmentManager helpers that pop back stack entries, run a transaction block and then commit it,
 * and return the last attached fragment.
 */
package com.brirotra.batteryup.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

fun FragmentManager.clearBackStack() {
    val entriesCount = backStackEntryCount
    (0 until entriesCount).forEach { i ->
        popBackStack(getBackStackEntryAt(i).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}

fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
    val transaction = beginTransaction()
    // The block must return a transaction, and that returned transaction is the one committed.
    transaction.func().commit()
}

fun FragmentManager.top(): Fragment? {
    // last() throws NoSuchElementException when the manager holds no fragments.
    return fragments.last()
}
