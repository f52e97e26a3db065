/*
 * Checks that MainViewModel.startInstall does nothing while no package has been inspected: the
 * screen stays on file selection and no unknown-sources dialog appears, even though resetPhone has
 * disallowed installs from this app.
 */
package com.tordaro.installer

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tordaro.installer.ui.state.UiScreenState
import com.tordaro.installer.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainViewModelTest {
    @Before
    fun setUp() = resetPhone()

    @Test
    fun startInstallBeforeAnyInspectionDoesNothing() {
        val viewModel = MainViewModel(context as Application)
        viewModel.startInstall()
        assertEquals(UiScreenState.FileSelection, viewModel.uiState.value)
        assertFalse(viewModel.showUnknownSourcesDialog.value)
    }
}
