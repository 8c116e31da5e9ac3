/*
 * Keeps one NavHostFragment per graph, found again by its index tag so hosts survive recreation.
 * Switching tabs attaches one host and detaches the rest in a single immediate transaction.
 */
package com.dranebex.ui.utils.extensions

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Gives each tab of the bottom navigation its own navigation graph, each with its own back stack:
 * graphsDestinationIds maps each graph to its start arguments, and each graph's id is the id of
 * its menu item. Selecting a tab shows that graph's host and hides the others. The live data
 * holds the selected graph's controller.
 */
fun BottomNavigationView.setupWithNavController(
    graphsDestinationIds: Map<Int, Bundle?>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
): LiveData<NavController> {
    val selected = MutableLiveData<NavController>()
    val hosts = mutableMapOf<Int, NavHostFragment>()
    graphsDestinationIds.entries.forEachIndexed { index, (graph, arguments) ->
        val tag = "kus_bottom_navigation#$index"
        // Reuses a host restored under the tag; a new host gets the map's arguments, or the intent
        // extras when those are null, and is committed now so its controller and graph can be read
        // below.
        val host = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(graph, arguments ?: intent.extras).also {
                fragmentManager.beginTransaction().add(containerId, it, tag).commitNow()
            }
        hosts[host.navController.graph.id] = host
    }

    fun select(itemId: Int) {
        // An item id with no host changes nothing here.
        val host = hosts[itemId] ?: return
        val transaction = fragmentManager.beginTransaction()
        hosts.values.forEach { if (it === host) transaction.attach(it) else transaction.detach(it) }
        // The primary navigation fragment receives back presses, so back stays within the selected
        // tab.
        transaction.setPrimaryNavigationFragment(host).commitNow()
        selected.value = host.navController
    }

    setOnItemSelectedListener { item ->
        select(item.itemId)
        true
    }
    // A second tap on the selected tab goes back to the start of its graph.
    setOnItemReselectedListener { item ->
        hosts[item.itemId]?.navController?.let { it.popBackStack(it.graph.startDestinationId, false) }
    }
    // Shows the tab already selected and publishes its controller before returning.
    select(selectedItemId)
    return selected
}
