/*
 * A bottom sheet that shows two card settings held in AppConfig and a restart button. onCreateView
 * inflates the layout, binds the views, adds a touch alpha effect to each button, and fills the
 * value labels from the current AppConfig flags. Each toggle click flips its flag and redraws its
 * label. Restart calls the host's callback and then closes the sheet. Every close also fires
 * dismissListener.
 */
package com.branotor.branotor.View

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.branotor.branotor.AppConfig
import com.branotor.branotor.R
import com.branotor.branotor.Utils.Utils

class CardsSettingsDialog : BottomSheetDialogFragment() {

    companion object {
        private var TAG: String = "CardsSettingsDialog"

        fun getTAG(): String {
            return TAG
        }

        fun newInstance(): CardsSettingsDialog {
            return CardsSettingsDialog();
        }
    }

    /**
     * These are assigned only in onCreateView, so the check methods must not run before then.
     */
    lateinit var rootView: View
    lateinit var btnChooseWords: View
    lateinit var btnChooseWordsText: TextView
    lateinit var btnChooseWordsValue: TextView
    lateinit var btnAutoPlay: View
    lateinit var btnAutoPlayText: TextView
    lateinit var btnAutoPlayValue: TextView
    lateinit var btnRestart: View
    lateinit var btnRestartText: TextView

    /**
     * Optional host callbacks; when null, a click or a dismissal does nothing extra.
     */
    var dismissListener : (() -> Unit)? = null
    var btnRestartListener : (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dialog_cards_settings, container, false)

        btnChooseWords = rootView.findViewById(R.id.btn_choose_words)
        btnChooseWordsText = rootView.findViewById(R.id.btn_choose_words_text)
        btnChooseWordsValue = rootView.findViewById(R.id.btn_choose_words_value)

        btnAutoPlay= rootView.findViewById(R.id.btn_autoplay)
        btnAutoPlayText = rootView.findViewById(R.id.btn_autoplay_text)
        btnAutoPlayValue = rootView.findViewById(R.id.btn_autoplay_value)

        btnRestart = rootView.findViewById(R.id.btn_restart)
        btnRestartText = rootView.findViewById(R.id.btn_restart_text)

        Utils.setTouchAlphaAnimation(btnChooseWords)
        Utils.setTouchAlphaAnimation(btnAutoPlay)
        Utils.setTouchAlphaAnimation(btnRestart)

        // The labels are filled before the listeners are attached, so the sheet opens showing the
        // stored values.
        checkChooseWordsText()
        checkAutoPlayText()

        btnChooseWords.setOnClickListener {
            // The flag lives on AppConfig rather than the dialog; the label is redrawn right after
            // so the view matches the flag.
            AppConfig.cardsIsRecentWords = !AppConfig.cardsIsRecentWords
            checkChooseWordsText()
        }

        btnAutoPlay.setOnClickListener {
            AppConfig.cardsAutoPlay = !AppConfig.cardsAutoPlay
            checkAutoPlayText()
        }

        btnRestart.setOnClickListener {
            // The restart callback runs before dismiss, so the host handles the restart before
            // onDismiss fires dismissListener.
            btnRestartListener?.invoke()
            dismiss()
        }

        return rootView
    }

    /**
     * Shows one label when the flag is true and another when it is false.
     */
    fun checkChooseWordsText(){
        if (AppConfig.cardsIsRecentWords){
            btnChooseWordsValue.setText("Недавние")
        }else{
            btnChooseWordsValue.setText("Случайные")
        }
    }

    fun checkAutoPlayText(){
        if (AppConfig.cardsAutoPlay){
            btnAutoPlayValue.setText("Включено")
        }else{
            btnAutoPlayValue.setText("Выключено")
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // This runs on any close, including after restart, and before the base class dismissal
        // logic.
        dismissListener?.invoke()
        super.onDismiss(dialog)
    }
}
