/*
 * Shows the stored persons in a list that reloads from the database when the fragment is created
 * or resumed, when the list is pulled down, and after an insert, update or delete is reported
 * back. Each load builds a new PersonDBHelper with the "read_as_list" command. The result comes
 * back to onPersonListReceived, which rebuilds the adapter and turns off the swipe indicator. New
 * persons are added through a bottom sheet that is handed this fragment as its listener. Deletes
 * arrive through onDeleteActionReceived, and tapping a row opens the details screen for that
 * person's id.
 */
package com.pelvania.inovacemini.fragments.person;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.activity.person.PersonDetailsActivity;
import com.pelvania.inovacemini.adapters.ItemClickListener;
import com.pelvania.inovacemini.adapters.PersonListAdapter;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.database.interfaces.PersonListener;
import com.pelvania.inovacemini.model.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * The three interfaces let the database helper, the delete source and the adapter rows all call
 * back into this one fragment.
 */
public class PersonListFragment extends Fragment implements PersonListener, DeleteActionListener, ItemClickListener
{
    private RecyclerView personRecyclerView;
    private LinearLayoutManager mLayoutManager;

    private PersonDBHelper personDBHelper;
    /**
     * Holds this fragment so the anonymous FAB click listener can pass it on; inside that listener
     * `this` would mean the OnClickListener.
     */
    private PersonListener personListener;

    /**
     * Null until the first list arrives, then replaced as a whole on every load, never edited in
     * place.
     */
    private List<Person> data;
    private FloatingActionButton addPersonFab;
    private PersonListAdapter personListAdapter;

    private ProgressDialog loadingProgressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;

    public PersonListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Registers the activity and context with AppUtil; onClick later builds its Intent from
        // AppUtil.getContext().
        AppUtil.setActivityContext(getActivity(), getContext());

        loadingProgressDialog = new ProgressDialog(getActivity());
        loadingProgressDialog.setCancelable(false);

        personListener = this;

        // The result is handled by setupRecyclerViewWithAdapter, which uses views bound in
        // onViewCreated, so the list must arrive after the view exists.
        personDBHelper = new PersonDBHelper(getContext(), this);
        personDBHelper.execute("read_as_list");

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloading on resume shows changes made in PersonDetailsActivity; on first display,
        // onCreate and onResume each start a read.
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_person_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        personRecyclerView = view.findViewById(R.id.person_list_recyclerview);
        mLayoutManager = new LinearLayoutManager(getActivity());
        personRecyclerView.setLayoutManager(mLayoutManager);

        swipeRefreshLayout = view.findViewById(R.id.personListSwipeLayout);
        // The spinner this starts is turned off in setupRecyclerViewWithAdapter once the list
        // arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refresh();
            }
        });
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        /**
         * Add Person Floating Action Button
         */
        addPersonFab = view.findViewById(R.id.add_person_fab);
        addPersonFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The sheet receives this fragment as its PersonListener, which routes its results
                // to the callbacks below.
                AddPersonBottomSheetFragment addPersonBottomSheetFragment = AddPersonBottomSheetFragment.getInstance();
                addPersonBottomSheetFragment.show(getFragmentManager(), "Add Person Bottom Sheet");
                addPersonBottomSheetFragment.setPersonListener(personListener);
            }
        });
    }

    /**
     * Builds a new adapter over the current data instead of notifying the old one, and ends any
     * swipe refresh whether or not a pull started the load.
     */
    private void setupRecyclerViewWithAdapter()
    {
        personListAdapter = new PersonListAdapter(getContext(), data);
        // Routes row taps to onClick(int) below.
        personListAdapter.itemClickListener = this;
        personRecyclerView.setAdapter(personListAdapter);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDeleteActionReceived(int id)
    {
        // A fresh helper runs the delete; onPersonDeleted then triggers a full reload.
        personDBHelper = new PersonDBHelper(getContext(), this);
        personDBHelper.execute("delete", id);
    }

    @Override
    public void onClick(int personId)
    {
        Intent intent = new Intent(AppUtil.getContext(), PersonDetailsActivity.class);
        // The id is both saved in shared preferences and passed as the "PersonId" extra.
        SharedPrefManager.setSelectedPersonId(personId);
        intent.putExtra("PersonId", personId);
        intent.putExtra("type", true);
        startActivity(intent);
    }

    /**
     * Needs onViewCreated to have run first, since addPersonFab is bound there.
     */
    public void showAnimation()
    {
        Animation zoom_in_animation = AnimationUtils.loadAnimation(getContext(), R.anim.zoomin);
        addPersonFab.startAnimation(zoom_in_animation);
    }

    public void refresh()
    {
        personDBHelper = new PersonDBHelper(getContext(), this);
        personDBHelper.execute("read_as_list");
    }

    /**
     * @description Listeners
     */
    @Override
    public void onPersonReceived(Person person)
    {
    }

    @Override
    public void onPersonListReceived(List<Person> personList)
    {
        // A null or empty list resets data and, like a full one, rebuilds the adapter and stops the
        // refresh indicator.
        if (personList != null && !personList.isEmpty())
        {
            // Keeps the helper's list reference itself; the adapter is then built over it.
            data = personList;
            LogUtil.debugLog("Person", "Person Count: " + personList.size());
            setupRecyclerViewWithAdapter();
        }
        else
        {
            data = new ArrayList<>();
            LogUtil.debugLog("Person", "Person Count: 0");
            setupRecyclerViewWithAdapter();
        }

    }

    @Override
    public void onPersonCursorReceived(Cursor cursor)
    {

    }

    @Override
    public void onPersonInserted(String message)
    {
        // The message argument is ignored; the toast text is fixed, and the list reloads to show
        // the new person.
        ToastUtil.showSuccessToast(getContext(), "Person Added");
        refresh();
    }

    @Override
    public void onPersonUpdated(String message)
    {
        // Updates and deletes reload the whole list with no toast.
        refresh();
    }

    @Override
    public void onPersonDeleted(String message)
    {
        refresh();
    }
}
