/*
 * Hosts a three-page ViewPager that opens on page 1, plus a toolbar banner whose text and
 * visibility come from AppConfig.currentUserStatus. Page scrolls fade three indicators, and page
 * changes decide whether the keyboard is shown for the page-0 PersonalDictFragment. The keyboard
 * is shown through delayed posts on keyboardShowHandler, and those posts are cancelled when
 * leaving page 0, when the keyboard appears or when the view is destroyed. While the view exists,
 * the banner is refreshed by checkUserStatus on creation, on network status changes and after
 * getUserStatus completes.
 */
package com.branotor.branotor.Fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.Activity.SubscriptionActivity
import com.branotor.branotor.Adapter.MainViewPagerAdapter
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.localized
import com.branotor.branotor.Interface.DictFragment
import com.branotor.branotor.Interface.IMainFragment
import com.branotor.branotor.Manager.AuthSettingsManager
import com.branotor.branotor.Manager.NetworkManager
import com.branotor.branotor.Manager.TutorialManager
import com.branotor.branotor.R
import com.branotor.branotor.Utils.Analytics.AmplitudeTypes
import com.branotor.branotor.Utils.Analytics.AnalyticUtils
import com.branotor.branotor.Utils.Utils

class MainContainerFragment : Fragment(), IMainFragment {

  var isToolBarVisible = true
  /**
   * Holds only the delayed keyboard-show posts, so removing all of its callbacks cancels a pending
   * show and nothing else.
   */
  val keyboardShowHandler = Handler()
  lateinit var rootView: View
  lateinit var toolBar: View
  lateinit var toolBarTitle: TextView
  lateinit var topExtraSpace: View
  lateinit var toolBarExtraSpace: View
  lateinit var viewPager: ViewPager
  lateinit var personalDictIndicator: ImageView
  lateinit var mainDictIndicator: ImageView
  lateinit var favoritesIndicator: ImageView

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    rootView = inflater.inflate(R.layout.fragment_main_container, container, false)
    toolBar = rootView.findViewById(R.id.tool_bar)
    toolBarTitle = rootView.findViewById(R.id.tool_bar_title)
    topExtraSpace = rootView.findViewById(R.id.top_extra_space)
    toolBarExtraSpace = rootView.findViewById(R.id.toolbar_extra_space)
    viewPager = rootView.findViewById(R.id.view_pager)
    personalDictIndicator = rootView.findViewById(R.id.personal_dict_indicator)
    mainDictIndicator = rootView.findViewById(R.id.main_dict_indicator)
    favoritesIndicator = rootView.findViewById(R.id.favorites_indicator)

    viewPager.adapter = MainViewPagerAdapter(requireActivity().supportFragmentManager)
    // Starts on the middle page, which is the page visibilityChanged also returns to.
    viewPager.currentItem = 1

    // Both spacers take the status bar height; whichever one is visible keeps content below the
    // status bar. The insets are returned unconsumed.
    topExtraSpace.setOnApplyWindowInsetsListener { _, insets ->
      (topExtraSpace.layoutParams).height = insets.systemWindowInsetTop
      (toolBarExtraSpace.layoutParams).height = insets.systemWindowInsetTop

      return@setOnApplyWindowInsetsListener insets
    }

    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
      }

      // Indicators fade between 0.3 and 1 with the swipe offset; for example, at position 0 with
      // offset 0.5 the personal and main indicators are both 0.3 + 0.35 = 0.65, while favorites
      // stays at 0.3.
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (position == 0) {
          favoritesIndicator.alpha = 0.3f
          personalDictIndicator.alpha = 0.3f + 0.7f * (1 - positionOffset)
          mainDictIndicator.alpha = 0.3f + 0.7f * positionOffset
        }
        if (position == 1) {
          personalDictIndicator.alpha = 0.3f
          mainDictIndicator.alpha = 0.3f + 0.7f * (1 - positionOffset)
          favoritesIndicator.alpha = 0.3f + 0.7f * positionOffset
        }
        if (position == 2) {
          personalDictIndicator.alpha = 0.3f
          mainDictIndicator.alpha = 0.3f
          favoritesIndicator.alpha = 1f
        }
      }

      override fun onPageSelected(position: Int) {

        if (position != 0) {
          // Finds page 0's fragment by its pager tag; the result is null if that page has not been
          // created.
          val personalDictFragment = (activity!!.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:0") as PersonalDictFragment?)
          if (personalDictFragment != null) {
            personalDictFragment.resetHeaderView()
          }
          // The keyboard is closed and pending shows are cancelled only when page 0's view exists.
          val rootView = (activity!!.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:0") as PersonalDictFragment?)?.view?.rootView
          if (rootView != null) {
            Utils.closeKeyboard(context!!, rootView)
            keyboardShowHandler.removeCallbacksAndMessages(null)
          }
        } else {
          // Returning to page 0 schedules the keyboard again.
          tryToShowKeyboard()
        }
      }
    })

    toolBar.setOnClickListener {

      // The tag set by checkUserStatus picks which analytics event is logged; the same
      // subscription screen opens either way.
      if (toolBar.tag == "extra") {
        AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.press_header_three_days_more)
      } else if (toolBar.tag == "renew") {
        AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.press_header_renew_subscription)
      }
      val intent = Intent(activity, SubscriptionActivity::class.java)
      intent.putExtra(SubscriptionActivity.SHOW_DEMO_DAY_BUTTON, false)
      startActivityForResult(intent, SubscriptionActivity.SUBSCRIPTION_ACTIVITY_REQUEST_CODE)
    }

    checkUserStatus()

    // The banner is re-evaluated on every network status change while this view exists.
    NetworkManager.statusListener = statusListener

    return rootView
  }

  /**
   * Kept as one lambda instance, so onDestroyView can tell by identity whether NetworkManager
   * still holds this fragment's listener.
   */
  private val statusListener = {
    checkUserStatus()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // A listener set by a newer main screen stays; a pending keyboard show goes with the view.
    if (NetworkManager.statusListener === statusListener) NetworkManager.statusListener = null
    stopKeyboardShowingHandler()
  }

  fun tryToShowKeyboard() {
    val personalDictFragment = requireActivity().supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:0") as PersonalDictFragment?
    if (personalDictFragment != null) {
      personalDictFragment.updateHints()

      val userStatus = AppConfig.currentUserStatus
      if (userStatus != null && (userStatus.is_premium || userStatus.demo_day_active)) {
        // The delay is 6000 ms when there are no phrases and 100 ms otherwise. It is skipped
        // entirely unless the user is premium or demo_day_active.
        val time = if (personalDictFragment.curPhrases.size == 0) 6000L else 100L
        val targetEditText = personalDictFragment.headerView.originalEditText
        keyboardShowHandler.postDelayed({
          Utils.showKeyboard(requireContext(), targetEditText)
        }, time)
      }
    }
  }

  fun stopKeyboardShowingHandler() {
    keyboardShowHandler.removeCallbacksAndMessages(null)
  }

  /**
   * Once the keyboard is up, any queued show would be redundant, so it is dropped.
   */
  fun onKeyboardShow() {
    stopKeyboardShowingHandler()
  }

  /**
   * The blocks below run in order and do not return early, so a later match overwrites an earlier
   * tag and title, and is_premium always ends with the banner hidden. For example, a user with
   * was_premium set and no other flags falls through the first two blocks and ends on "renew". If
   * the status is null, nothing changes.
   */
  fun checkUserStatus() {
    val userStatus = AppConfig.currentUserStatus

    if (userStatus != null) {
      if (!userStatus.demo_day_active && !userStatus.demo_day_used && !userStatus.is_premium && !userStatus.was_premium && AppConfig.needDemoDay) {
        toolBar.tag = "extra"
        toolBarTitle.text = "Phrases_B_Get_3_DaysMore".localized()

        showToolBar()
      } else if (!userStatus.demo_day_active && !userStatus.demo_day_used && !userStatus.is_premium && !userStatus.was_premium) {
        toolBar.tag = "renew"
        toolBarTitle.text = "Phrases_B_RenewSubscription".localized()

        showToolBar()
      }

      if (userStatus.demo_day_active || (userStatus.demo_day_used && !userStatus.demo_day_active && !userStatus.is_premium)) {
        toolBar.tag = "extra"
        toolBarTitle.text = "Phrases_B_Get_3_DaysMore".localized()
        showToolBar()
      }
      if (!userStatus.is_premium && userStatus.was_premium && !userStatus.demo_day_active) {
        toolBar.tag = "renew"
        toolBarTitle.text = "Phrases_B_RenewSubscription".localized()
        showToolBar()
      }
      if (userStatus.is_premium) {
        hideToolBar()
      }
    }
  }

  /**
   * Fetches a fresh status and then reapplies the banner rules in the callback.
   */
  fun getUserStatus() {
    AuthSettingsManager.getUserStatus(requireActivity()) {
      checkUserStatus()
    }
  }

  fun hideToolBar() {
    // Shows the spacer in place of the toolbar, keeping the top inset padded; showToolBar does the
    // reverse. The bar theme flag is true exactly when the toolbar is hidden.
    isToolBarVisible = false
    (requireActivity() as MainActivity).setSystemBarTheme(true)
    topExtraSpace.visibility = View.VISIBLE
    toolBar.visibility = View.GONE
  }

  fun showToolBar() {
    isToolBarVisible = true
    (requireActivity() as MainActivity).setSystemBarTheme(false)
    topExtraSpace.visibility = View.GONE
    toolBar.visibility = View.VISIBLE
  }

  override fun visibilityChanged(isVisible: Boolean) {
    if (isVisible) {
      var dictionaryFragment: DictionaryFragment? = null
      // Looks up the fragment on the current page by its pager tag.
      val fragment = requireActivity().supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:" + viewPager.currentItem)

      val isDictionary = fragment is DictionaryFragment

      if (!isDictionary) {
        // The page is reset only when the view is already fully opaque, that is, when it was not
        // hidden by a previous visibilityChanged(false).
        if (rootView.alpha == 1f) {
          viewPager.currentItem = 1
        }
      }
      if (isDictionary) {
        if (rootView.alpha == 1f) {
          (fragment as DictFragment).scrollToTop()
        }
      }

      val fragments = requireActivity().supportFragmentManager.fragments
      // If there are several DictionaryFragments in the activity's fragment list, the last one is
      // used.
      for (fragment in fragments) {
        if (fragment is DictionaryFragment) {
          dictionaryFragment = fragment
        }
      }
      rootView.animate().alpha(1f).duration = 100
      // Restores the bar theme that matches the banner state, as hideToolBar and showToolBar do.
      if (toolBar.visibility == View.VISIBLE) {
        (requireActivity() as MainActivity).setSystemBarTheme(false)
      } else {
        (requireActivity() as MainActivity).setSystemBarTheme(true)
      }

      // Advances the tutorial only at the setTimer step, after the settings screen has been
      // visited, and only when a DictionaryFragment exists.
      if (AppConfig.currentTutorialStep == TutorialManager.TutorialStep.setTimer) {
        if (AppConfig.wasSettingsScreenVisited && dictionaryFragment != null) {
          dictionaryFragment.runNextStep()
        }
      }
    } else {
      rootView.animate().alpha(0f).duration = 100
    }
  }

  companion object {

    /**
     * Readable from outside but assignable only inside the class.
     */
    var TAG = "MainContainerFragment"
      private set

    fun newInstance(): MainContainerFragment {
      return MainContainerFragment()
    }
  }

}
