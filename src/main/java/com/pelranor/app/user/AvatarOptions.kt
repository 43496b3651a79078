package com.pelranor.app.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelranor.app.R

/**
 * Bottom sheet for choosing the avatar source: way(true) means camera, way(false) means gallery.
 * The default way gives the system the no-argument constructor it recreates fragments with; a
 * sheet recreated that way has lost its caller's way, so it closes.
 */
class AvatarOptions(val way: (takePhoto: Boolean) -> Unit = {}) : BottomSheetDialogFragment() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState != null) dismiss()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.bottom_sheet_avatar_options, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Cancel only dismisses and never calls way.
    requireView().findViewById<TextView>(R.id.cancelRow).setOnClickListener {
      dismiss()
    }
    requireView().findViewById<TextView>(R.id.takePhotoRow).setOnClickListener {
      // The sheet is dismissed before way runs, so the picker opens over the activity.
      dismiss()
      way(true)
    }
    requireView().findViewById<TextView>(R.id.getPhotoRow).setOnClickListener {
      dismiss()
      way(false)
    }
  }
}
