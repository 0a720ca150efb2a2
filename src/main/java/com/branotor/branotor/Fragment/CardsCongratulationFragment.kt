/*
 * Shows a congratulation screen with a close button and three share buttons. When the view is
 * created, it decodes a drawable, writes it as a JPEG into the cache directory, and turns that
 * file into a content URI through FileProvider. All three share buttons send that same URI. The
 * two app-specific buttons are hidden if isPackageInstalled reports their package missing, a check
 * made once per view creation. The generic button opens the system chooser. Close finishes the
 * whole host activity, not just this fragment.
 */
package com.branotor.branotor.Fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.facebook.FacebookSdk
import com.branotor.branotor.R
import com.branotor.branotor.Utils.Utils

import java.io.File
import java.io.FileOutputStream

class CardsCongratulationFragment : Fragment() {

    /**
     * These views are assigned in onCreateView, and the listeners set there rely on them. Reading
     * any of them before that throws UninitializedPropertyAccessException.
     */
    lateinit var rootView : View
    lateinit var btnClose : View
    lateinit var topExtraSpace : View
    lateinit var btnShareInsta: View
    lateinit var btnShareWhatsApp: View
    lateinit var btnShare: View

    companion object {
        val TAG = "CardsCongratulationFragment"

        /**
         * No arguments Bundle is set, because the fragment needs no input.
         */
        fun newInstance(): CardsCongratulationFragment {
            val fragment = CardsCongratulationFragment()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_cards_congratulation, container, false)
        btnClose = rootView.findViewById(R.id.btn_close)
        topExtraSpace = rootView.findViewById(R.id.top_extra_space)
        btnShareInsta = rootView.findViewById(R.id.btn_share_insta)
        btnShareWhatsApp = rootView.findViewById(R.id.btn_share_whatsapp)
        btnShare = rootView.findViewById(R.id.btn_share)


        // The spacer takes the height of the top system window inset so the content sits below the
        // status bar. The insets are returned unconsumed, so other views still receive them.
        topExtraSpace.setOnApplyWindowInsetsListener { _, insets ->
            run {
                topExtraSpace.layoutParams.height = insets.systemWindowInsetTop
                insets
            }
        }

        // If the fragment is already detached, activity is null and the click does nothing.
        btnClose.setOnClickListener { activity?.finish() }

        if (isPackageInstalled("com.instagram.android", requireContext().packageManager).not()) {
            btnShareInsta.isVisible = false
        }

        if (isPackageInstalled("com.whatsapp", requireContext().packageManager).not()) {
            btnShareWhatsApp.isVisible = false
        }

        // The JPEG is regenerated at quality 100 on every view creation, replacing the previous
        // cache file.
        val bitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.congrats)
        val cachePath = File(requireActivity().cacheDir, "congrats.jpg")
        val stream = FileOutputStream(cachePath) // overwrites this image every time

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        // The stream is flushed and closed before the URI is handed out, so a receiving app reads
        // the complete file.
        stream.flush()
        stream.close()

        // The authority must match a FileProvider declared by the app, and the file must lie under
        // one of its configured paths. Otherwise getUriForFile throws IllegalArgumentException.
        val fileUri: Uri = FileProvider.getUriForFile(FacebookSdk.getApplicationContext(), requireContext().packageName + ".fileprovider", cachePath)

        Utils.setTouchAlphaAnimation(btnShare)
        Utils.setTouchAlphaAnimation(btnShareInsta)
        Utils.setTouchAlphaAnimation(btnShareWhatsApp)

        btnShareInsta.setOnClickListener {
            val backgroundAssetUri : Uri = fileUri


            // Instantiate implicit intent with ADD_TO_STORY action
            val intent = Intent("com.instagram.share.ADD_TO_STORY")

            intent.putExtra("source_application", "com.branotor.branotor");

            // Set the MIME type to 'image/*'
            intent.setType("image/*");

            // Add the URI to the Intent.
            intent.putExtra("interactive_asset_uri", backgroundAssetUri);

            intent.putExtra("top_background_color", "#33FF33");
            intent.putExtra("bottom_background_color", "#FF00FF");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setPackage("com.instagram.android")
            // This grants read access on the URI directly to the target package, in addition to
            // the flag on the intent.
            requireActivity().grantUriPermission(
                    "com.instagram.android", backgroundAssetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);


            if (requireActivity().packageManager.resolveActivity(intent, 0) != null) {
                requireActivity().startActivityForResult(intent, 0);
            }
        }

        btnShareWhatsApp.setOnClickListener {
            val backgroundAssetUri : Uri = fileUri
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.setPackage("com.whatsapp")
            // add absolute uri of your image to share intent
            shareIntent.putExtra(Intent.EXTRA_STREAM, backgroundAssetUri)
            shareIntent.setType("image/jpeg")
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // for giving temporary permission to access the URI.

            // If no matching activity exists, the ActivityNotFoundException is caught and the
            // click has no visible effect.
            try {
                requireActivity().startActivity(shareIntent)
            } catch (e: ActivityNotFoundException) {
            }
        }

        // This intent is not tied to a package, so no install check applies. Any app the user
        // picks in the chooser receives the same cached image URI.
        btnShare.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            startActivity(Intent.createChooser(intent, "Share"))
        }

        return rootView
    }


    /**
     * getPackageInfo throws NameNotFoundException for an unknown package name, and that exception
     * is turned into false.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
