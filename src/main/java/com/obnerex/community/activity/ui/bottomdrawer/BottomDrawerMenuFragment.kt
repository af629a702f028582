/*
 * Shows a bottom sheet menu whose items arrive as a parcelable in the fragment arguments.
 * getInstance stores the items under "MenuItemsKey" and keeps the hide callback in a field.
 * onCreate copies the items into the view model's saved state, where the view model reads them to
 * build its adapter. Once the view exists, the binding gets the view model, and the fragment
 * dismisses itself when shouldDismissMenu turns true.
 */
package com.obnerex.community.activity.ui.bottomdrawer

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.obnerex.community.compat.BundleCompat
import com.obnerex.community.databinding.BottomDrawerMenuBinding

class BottomDrawerMenuFragment : BottomSheetDialogFragment() {

    companion object {
        fun getInstance(menuItems: ListedMenuItems, onHideButtonClicked: () -> Unit) =
            BottomDrawerMenuFragment().apply {
                // A function can't be put in the Bundle, so the callback is set directly on the
                // new instance.
                onHideButtonClick = onHideButtonClicked
                val bundle = Bundle().apply {
                    putParcelable("MenuItemsKey", menuItems)
                }
                arguments = bundle
            }
    }

    /**
     * Each instance keeps the callback of its own getInstance call. A fragment that the system
     * recreates has none, and the hide button then only closes the drawer.
     */
    private var onHideButtonClick: (() -> Unit)? = null

    private lateinit var bottomDrawerMenuBinding: BottomDrawerMenuBinding
    /**
     * The view model is scoped to this fragment, so it and its saved state outlive a configuration
     * change of the fragment.
     */
    private val bottomDrawerViewModel: BottomDrawerViewModel by viewModels {
        // The lambda reads the field when called, not when the factory is built.
        BottomDrawerViewModelFactory(this, null, { onHideButtonClick?.invoke() })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, including after recreation, and overwrites the saved items with
        // the arguments read under the same key. Null is stored when there are no arguments.
        bottomDrawerViewModel.saveMenuItemsToSavedStateHandle(arguments?.let {
            BundleCompat.from(it).getParcelable("MenuItemsKey", ListedMenuItems::class.java)
        })
    }

    private fun observeShouldDismiss() {
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, and the
        // observer is added again for each new view.
        bottomDrawerViewModel.shouldDismissMenu
            .observe(viewLifecycleOwner, Observer { shouldDismiss ->
                if (shouldDismiss) {
                    dismiss()
                }
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        bottomDrawerMenuBinding = BottomDrawerMenuBinding.inflate(inflater, container, false)
        return bottomDrawerMenuBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bottomDrawerMenuBinding.viewModel = bottomDrawerViewModel
        observeShouldDismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog uses this fragment's theme.
        val bottomSheetDialog = BottomSheetDialog(requireContext(), theme)

        // Peek at 60% of the screen height
        val drawerHeight = (resources.displayMetrics.heightPixels * 0.6).toInt()
        // For example, a 2000-pixel-tall display peeks at 1200 pixels; toInt drops any fraction.
        bottomSheetDialog.behavior.peekHeight = drawerHeight

        return bottomSheetDialog
    }
}
