/*
 * Carries out one of four menu choices: copy, favourite toggle, add to the personal word list, or
 * play. A toggle uses the favourite state captured when the menu opened, not what the database
 * holds at tap time. Adding a word goes to the server first, and only a response with a body
 * writes the local database and refreshes the personal list. Sibling pages are found by the view
 * pager's fragment tags, "android:switcher:<pager id>:<position>", and are skipped when not
 * present.
 */
package com.branotor.branotor.Fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.Activity.SubscriptionActivity
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.localized
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Models.Phrase
import com.branotor.branotor.Models.Requests.AddWordRequest
import com.branotor.branotor.Models.Responses.AddWordResponse
import com.branotor.branotor.R
import com.branotor.branotor.Utils.Networking.API
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles a menu choice by index, for the phrase and the favourite state that the menu was opened
 * with.
 */
class PhraseMenuAction(
    private val fragment: DictionaryFragment,
    private val selectedPhrase: Phrase?,
    private val isPhraseFavorite: Boolean
) : Function1<Int, Unit> {

    override fun invoke(index: Int) {
        when (index) {
            0 -> { // Copy
                // A missing clipboard service makes the copy a no-op while the toast still shows.
                // A null phrase copies an empty string.
                val clipboard =
                    fragment.requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val clip =
                    ClipData.newPlainText("BranoTor", selectedPhrase?.originalText ?: "")
                clipboard?.setPrimaryClip(clip)

                (fragment.requireActivity() as MainActivity).showToast(
                    localized("Banner_Copied"),
                    R.drawable.toast_copy
                )
            }
            1 -> { // Favorites
                // Only adding is announced; removing a favourite shows no toast.
                if (!isPhraseFavorite) {
                    (fragment.requireActivity() as MainActivity).showToast(
                        localized("Banner_AddedToFavorites"),
                        R.drawable.toast_favorites
                    )
                }
                // The stored flag becomes the opposite of the captured state. The favourites page
                // (pager position 2) is then reloaded if it exists, even when the phrase was null.
                selectedPhrase?.let {
                    DB.setPhraseIsFavorite(it, !isPhraseFavorite)
                }

                (fragment.requireActivity().supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:2") as? FavoritesFragment)
                    ?.updateList()
            }
            2 -> { // MyWordlist
                selectedPhrase?.let { phrase ->
                    if (AppConfig.currentUserStatus?.is_premium != true) {
                        // Without an attached context the choice does nothing.
                        fragment.context?.let { ctx ->
                            val intent = Intent(fragment.context, SubscriptionActivity::class.java)
                            intent.putExtra(
                                SubscriptionActivity.SHOW_DEMO_DAY_BUTTON, false
                            )
                            ctx.startActivity(intent)
                        }
                    } else {
                        // The server receives translatedText then learningText, and the local
                        // insert waits for its answer.
                        API.instance().addWord(
                            AddWordRequest(
                                phrase.translatedText,
                                phrase.learningText
                            )
                        )
                            .enqueue(object : Callback<AddWordResponse> {

                                override fun onResponse(
                                    call: Call<AddWordResponse>,
                                    response: Response<AddWordResponse>
                                ) {
                                    // A response with no body, as Retrofit gives for HTTP errors,
                                    // leaves the database untouched and shows no message.
                                    response.body()?.let {
                                        // Arguments go learningText first, the reverse of the
                                        // request order; the phrase is the one that was sent.
                                        DB.insertPersonalPhrase(
                                            phrase.learningText,
                                            phrase.translatedText,
                                            "",
                                            it.word_id
                                        )

                                        // Once the fragment has left its activity, the refresh
                                        // and the toast are skipped.
                                        (fragment.activity?.supportFragmentManager?.findFragmentByTag("android:switcher:${R.id.view_pager}:0") as? PersonalDictFragment)
                                            ?.updateList()
                                        (fragment.activity as MainActivity?)?.showToast(
                                            localized("Banner_AddedToMyWordlist"),
                                            R.drawable.toast_push_list
                                        )
                                    }
                                }

                                override fun onFailure(call: Call<AddWordResponse>, t: Throwable) {
                                }
                            })
                    }
                }
            }
            3 -> {

                // When the clicked item is the header's adapter position and the header is not
                // scrolled above the top (y >= 0), the header's own click handles playback.
                if (fragment.lastClickedItem == fragment.lastHeaderViewAdapterPosition && fragment.headerView.y >= 0) {
                    fragment.headerView.performClick()
                } else {
                    // Plays at lastClickedItem minus one, so clicked item 5 plays adapter index 4.
                    // The empty callback stands in for phraseEndCallback, so no tutorial step
                    // follows.
                    fragment.adapter.playPhraseAt(fragment.lastClickedItem - 1) {}
                }

            }
        }
    }
}
