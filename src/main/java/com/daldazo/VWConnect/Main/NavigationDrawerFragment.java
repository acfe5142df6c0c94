/*
 * Builds the app's side navigation menu and routes selections. onCreateView inflates the drawer
 * and adds one row per position constant to the static items list, in the same order as the
 * constants, so each constant doubles as a list index. selectItem is static so other screens can
 * navigate; it highlights the row, closes the drawer and forwards the position to the host
 * activity, which onAttach requires to implement NavigationDrawerCallbacks. The host must call
 * setUp to wire the DrawerLayout and action-bar toggle before configuration changes or menu items
 * reach this fragment. Drawer views, callbacks, rows and the activity are held in static fields
 * shared by all instances.
 */
package com.daldazo.VWConnect.Main;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.daldazo.VWConnect.VWConnect;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Each position constant is the index of its row in items and is also the value passed to
     * onNavigationDrawerItemSelected. Reordering rows or constants therefore changes both the
     * highlighted row and the navigation target.
     */
    public static final int RADAR_POSITION = 0;
    public static final int LAST_POSITION_POSITION = 1;
    public static final int REBIND_POSITION = 2;
    public static final int CLOSE_SESSION_POSITION = 3;

    public static final int TUTORIAL_FIND_KEYS_POSITION = 4;
    public static final int TUTORIAL_FIND_MOBILE = 5;
    public static final int TUTORIAL_CAMERA_POSITION = 6;
    public static final int TUTORIAL_GEO_POSITION = 7;

    public static final int CELL_POSITION = 8;
    public static final int FAQS_POSITION = 9;
    public static final int ATT_CLIENTE_POSITION = 10;
    public static final int USE_CONDITIONS_POSITION = 11;


    /**
     * Static so the static selectItem can forward selections. It is set in onAttach and cleared in
     * onDetach, hence the null check in selectItem.
     */
    public static NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Rows in position order. The list is static so paintItem can reach it from the static
     * selectItem.
     */
    static List<LinearLayout> items = new ArrayList<LinearLayout>();

    public static DrawerLayout mDrawerLayout;
    public static ScrollView mDrawerView;
    public static View mFragmentContainerView;

    TextView t1,t2,t3,t4,t5,t6,t7,t8,t9,t11,t12,t13,t14;
    /**
     * Host activity stored in onCreate. paintItem resolves colors through it, so onCreate must
     * have run before any selection.
     */
    static Activity cntxt;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        cntxt = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        // Cleared first because the list is static. Recreating the view would otherwise append a
        // second set of rows, and the position constants would point at the stale first set.
        items.clear();

        mDrawerView = (ScrollView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        LinearLayout ll;

        ll = (LinearLayout) mDrawerView.findViewById(R.id.main_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(RADAR_POSITION);
            }
        });
        items.add(ll);

        ll = (LinearLayout) mDrawerView.findViewById(R.id.last_position_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(LAST_POSITION_POSITION);
            }
        });
        items.add(ll);

        ll = (LinearLayout) mDrawerView.findViewById(R.id.rebind_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(REBIND_POSITION);
            }
        });
        items.add(ll);

        ll = (LinearLayout) mDrawerView.findViewById(R.id.close_session_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(CLOSE_SESSION_POSITION);
            }
        });
        items.add(ll);

        // ll still holds the close-session row here. It is shown only when the stored key type
        // equals "reset" ignoring case, and a null key type hides it. The row keeps index 3 either
        // way.
        UserDataManager usrMngr = new UserDataManager(getActivity());
        if(usrMngr.getKeyType() != null && usrMngr.getKeyType().equalsIgnoreCase("reset"))
            ll.setVisibility(View.VISIBLE);
        else
            ll.setVisibility(View.GONE);

        ll = (LinearLayout) mDrawerView.findViewById(R.id.tutorial_keys_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(TUTORIAL_FIND_KEYS_POSITION);
            }
        });
        items.add(ll);

        ll = (LinearLayout) mDrawerView.findViewById(R.id.tutorial_mobile_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(TUTORIAL_FIND_MOBILE);
            }
        });
        items.add(ll);

        ll = (LinearLayout) mDrawerView.findViewById(R.id.tutorial_camera_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(TUTORIAL_CAMERA_POSITION);
            }
        });
        items.add(ll);

        ll = (LinearLayout) mDrawerView.findViewById(R.id.tutorial_geo_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(TUTORIAL_GEO_POSITION);
            }
        });
        items.add(ll);

        ll = (LinearLayout) mDrawerView.findViewById(R.id.cell_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(CELL_POSITION);
            }
        });
        items.add(ll);

        ll = (LinearLayout) mDrawerView.findViewById(R.id.faqs_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(FAQS_POSITION);
            }
        });
        items.add(ll);


        ll = (LinearLayout) mDrawerView.findViewById(R.id.att_cliente_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(ATT_CLIENTE_POSITION);
            }
        });
        items.add(ll);

        ll = (LinearLayout) mDrawerView.findViewById(R.id.terms_use_layout);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(USE_CONDITIONS_POSITION);
            }
        });
        items.add(ll);

        // Drawer labels all get the app's regular typeface.
        t1 = (TextView) mDrawerView.findViewById(R.id.t1);
        t2 = (TextView) mDrawerView.findViewById(R.id.t2);
        t3 = (TextView) mDrawerView.findViewById(R.id.t3);
        t4 = (TextView) mDrawerView.findViewById(R.id.t4);
        t5 = (TextView) mDrawerView.findViewById(R.id.t5);
        t6 = (TextView) mDrawerView.findViewById(R.id.t6);
        t7 = (TextView) mDrawerView.findViewById(R.id.t7);
        t8 = (TextView) mDrawerView.findViewById(R.id.t8);
        t9 = (TextView) mDrawerView.findViewById(R.id.t9);
        t11 = (TextView) mDrawerView.findViewById(R.id.t11);
        t12 = (TextView) mDrawerView.findViewById(R.id.t12);
        t13 = (TextView) mDrawerView.findViewById(R.id.t13);
        t14 = (TextView) mDrawerView.findViewById(R.id.t14);

        t1.setTypeface(VWConnect.getVWNormal());
        t2.setTypeface(VWConnect.getVWNormal());
        t3.setTypeface(VWConnect.getVWNormal());
        t4.setTypeface(VWConnect.getVWNormal());
        t5.setTypeface(VWConnect.getVWNormal());
        t6.setTypeface(VWConnect.getVWNormal());
        t7.setTypeface(VWConnect.getVWNormal());
        t8.setTypeface(VWConnect.getVWNormal());
        t9.setTypeface(VWConnect.getVWNormal());
        t11.setTypeface(VWConnect.getVWNormal());
        t12.setTypeface(VWConnect.getVWNormal());
        t13.setTypeface(VWConnect.getVWNormal());
        t14.setTypeface(VWConnect.getVWNormal());

        return mDrawerView;
    }

    /**
     * Returns false until setUp has stored the drawer layout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // This fragment's container view in the activity. selectItem and isDrawerOpen pass it as
        // the drawer to close or query.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // getActionBar casts the host to AppCompatActivity, so setUp only works in such an
        // activity.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setCustomView(R.layout.actionbar_navigation_centered_logo);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_menu,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            // The open and close overrides only defer to the base toggle behavior.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                return super.onOptionsItemSelected(item);
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

    }

    /**
     * Highlights the row, closes the drawer if setUp has run, then notifies the host. For example,
     * selectItem(CELL_POSITION) paints row 8 light blue, and the host receives 8.
     */
    public static void selectItem(int position) {

        paintItem(position);

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
                mCallbacks.onNavigationDrawerItemSelected(position);
        }

    }

    /**
     * Positions 2 (rebind) and 3 (close session) leave the current highlight unchanged. For any
     * other position, every row is reset first: rows 10 and 11 to grey and the rest to white. The
     * chosen row is then painted light blue. For example, pos 9 leaves rows 0–8 white, row 9 blue
     * and rows 10–11 grey. pos must be below items.size().
     */
    public static void paintItem(int pos){

        if(pos != REBIND_POSITION && pos != CLOSE_SESSION_POSITION){
            for(int i=0; i<items.size(); i++){
                if(i != ATT_CLIENTE_POSITION && i != USE_CONDITIONS_POSITION)
                    items.get(i).setBackgroundColor(cntxt.getResources().getColor(R.color.vw_br_white));
                else
                    items.get(i).setBackgroundColor(cntxt.getResources().getColor(R.color.vw_grey));
            }
            items.get(pos).setBackgroundColor(cntxt.getResources().getColor(R.color.vw_light_blue));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // that names the requirement.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // mDrawerToggle is assigned only in setUp, so setUp must have been called before a
        // configuration change arrives.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        item.setChecked(true);

        // The toggle consumes the home/up item and opens or closes the drawer. Every other item
        // falls through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;



        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the support action bar of the host activity.
     */
    private ActionBar getActionBar() {
        // The cast requires the host to be an AppCompatActivity.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         *
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
