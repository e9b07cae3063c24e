/*
 * Holds the fragment that the SyncUi runnables read their views and data from.
 */
package id.cynelia.bintang.view.ui

class SyncUiCallback(val fragment: ProfileFragment)
