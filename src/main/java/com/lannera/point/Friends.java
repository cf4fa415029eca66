/*
 * Shows the relations of the user stored under USER_LOGIN in a list and lets them send, accept,
 * decline and remove relation requests through a web API. The local state is three JSON arrays
 * kept in preferences under keys prefixed with that login: sent requests, received requests and
 * confirmed relations. populateMyListItems turns these arrays into list rows. Each
 * ManageRelationTask calls the API and, on success, rewrites the matching array; its onPostExecute
 * then rebuilds the rows and starts a sync. The add dialog runs a one-shot user search through
 * SearchTask, whose results feed UsersAdapter for autocomplete, and either a picked user or a
 * typed address becomes the request's email.
 */
package com.lannera.point;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannera.point.util.ImageHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the list, dialog and mode state for one view; onCreateView creates the list fields that
 * every later refresh, task and adapter relies on.
 */
public class Friends extends BaseFragment
{
	private ListView lvFriends;
	/**
	 * Created once in onCreateView; later refreshes reuse it and call notifyDataSetChanged instead
	 * of building a new adapter.
	 */
	private MyListAdapter listAdapter;

	/**
	 * Backing list of MyListAdapter, which was given this exact list object, so
	 * populateMyListItems clears and refills it in place; assigning a new list here would leave
	 * the adapter showing the old rows.
	 */
	private ArrayList<ListViewItem> lvFriendsItems;
	/**
	 * Search results for the add dialog, replaced by a new list per dialog and per successful
	 * search; it is also the backing list of the UsersAdapter built from it, so that adapter's
	 * clear and add calls change it.
	 */
	private ArrayList<ListViewItem> users;

	private Button bAddFriend;

    private UsersAdapter searchAdapter;
	/**
	 * Relation type sent as the request's type parameter by the add dialog's OK button.
	 */
	String relation = "friend";

	/**
	 * True while the edit action mode is on; MyListAdapter then gives confirmed relations a
	 * working delete icon.
	 */
	private boolean inEditMode;
	private boolean inUpgradeMode;

	/**
	 * The autocomplete pick, held until OK or Cancel; while selectedMail is empty, OK falls back
	 * to the typed address.
	 */
	String selectedMail = "", selectedName = "", selectedAvatar = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.friends, container, false);
		setHasOptionsMenu(true);

		// In the dark theme the button background is multiplied with the grey color to tint it.
		bAddFriend = rootView.findViewById(R.id.bAddFriend);
		if (mStyleHelper.isDarkTheme())
		{
			bAddFriend.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
		}
		lvFriends = rootView.findViewById(R.id.lvFriends);
		registerForContextMenu(lvFriends);

		// The list must exist and be filled before populateFriendsListView, because the adapter it
		// creates takes this list object as its data.
		lvFriendsItems = new ArrayList<>();
		populateMyListItems();
		populateFriendsListView();
		setUpButtonListener();

		return rootView;
	}

	/**
	 * Works only after showAddFriendDialog has assigned the search field, since that progress bar
	 * lives in the dialog layout.
	 */
	private void setAddFriendPBVisibility(int visibility)
	{
		search.setVisibility(visibility);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The edit item turns on edit mode, opens an action mode labelled Done and redraws so
		// completed rows get their delete icon; the press is still passed on to the parent.
		if (item.getItemId() == R.id.miFriendsEdit)
		{
			inEditMode = true;
			setIsEditing(true);
			mainActivity.startActionMode(R.string.Done);
			listAdapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);

	}

	private void showSetRelationDialog(final int position)
	{
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setItems(R.array.relation_types, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					JSONArray friendsList = new JSONArray(Preferences.getString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", new JSONArray().toString()));

					ListViewItem item = lvFriendsItems.get(position);

					if (which == 0)
					{
						for (int i = 0; i < friendsList.length(); i++)
						{
							if (((JSONObject)friendsList.get(i)).get("id").equals(item.getUuid()))
							{
								((JSONObject) friendsList.get(i)).put("type", "customer");
								new ManageRelationTask().execute("change", "customer", item.getUuid());
								break;
							}
						}
						Preferences.putString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", friendsList.toString());

					} else if (which == 1)
					{
						for (int i = 0; i < friendsList.length(); i++)
						{
							if (((JSONObject)friendsList.get(i)).get("id").equals(item.getUuid()))
							{
								((JSONObject) friendsList.get(i)).put("type", "friend");
								new ManageRelationTask().execute("change", "friend", item.getUuid());
								break;
							}
						}
						Preferences.putString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", friendsList.toString());

					} else if (which == 2)
					{
						for (int i = 0; i < friendsList.length(); i++)
						{
							if (((JSONObject)friendsList.get(i)).get("id").equals(item.getUuid()))
							{
								((JSONObject) friendsList.get(i)).put("type", "trainer");
								new ManageRelationTask().execute("change", "trainer", item.getUuid());
								break;
							}
						}
						Preferences.putString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", friendsList.toString());

					}
					listAdapter.notifyDataSetChanged();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
		}).show();
		mStyleHelper.updateDialogUiTheme(dialog);
	}

	/**
	 * Binds a new adapter over lvFriendsItems; it is called once, from onCreateView.
	 */
	private void populateFriendsListView()
	{
		listAdapter = new MyListAdapter();
		lvFriends.setAdapter(listAdapter);
	}

	/**
	 * Rebuilds the rows from the three stored arrays in a fixed order: a pending header, sent
	 * requests, received requests, then a relations header and the confirmed relations. A missing
	 * key in an entry becomes an empty string, and a bad array stops its section while keeping the
	 * rows added so far.
	 */
	private void populateMyListItems()
	{

		// Clearing in place keeps the adapter attached to the same list.
		if (!lvFriendsItems.isEmpty()) lvFriendsItems.clear();

		lvFriendsItems.add(new ListViewItem(getString(R.string.friends_pending_requests), "", "", "", true, "", "", ""));
		JSONArray temp = new JSONArray();
		// Logs each key and its stored text for debugging; these lookups change nothing.
		Logging.debug("TEST2", Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_REQUESTS");
		Logging.debug("TEST2", Preferences.getString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_REQUESTS", temp.toString()));
		Logging.debug("TEST2", Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_MESSAGES");
		Logging.debug("TEST2", Preferences.getString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_MESSAGES", temp.toString()));
		Logging.debug("TEST2", Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST");
		Logging.debug("TEST2", Preferences.getString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", temp.toString()));

		try
		{
			// Sent and received requests share one try block, so a parse error in the sent array
			// also skips the received array.
			JSONArray pendingFriendsRequests = new JSONArray(Preferences.getString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_REQUESTS", new JSONArray().toString()));
			for (int i = 0; i < pendingFriendsRequests.length(); i++)
			{
				JSONObject obj = (JSONObject) pendingFriendsRequests.get(i);

				String mainInfo, email, type, id, token, status, avatar;

				try
				{
					mainInfo = obj.getString("name");
				} catch (JSONException e)
				{
					mainInfo = "";
				}
				try
				{
					email = obj.getString("email");
				} catch (JSONException e)
				{
					email = "";
				}
				try
				{
					type = obj.getString("type");
				} catch (JSONException e)
				{
					type = "";
				}
				try
				{
					id = obj.getString("id");
				} catch (JSONException e)
				{
					id = "";
				}
				try
				{
					token = obj.getString("token");
				} catch (JSONException e)
				{
					token = "";
				}
				try
				{
					avatar = obj.getString("avatar");
				} catch (JSONException e)
				{
					avatar = "";
				}

				// Rows marked "sent" get only a cancel icon in getView.
				status = "sent";
				lvFriendsItems.add(new ListViewItem(mainInfo, email, id, type, false, status, token, avatar));
			}

			JSONArray pendingFriendsMessages = new JSONArray(Preferences.getString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_MESSAGES", new JSONArray().toString()));
			for (int i = 0; i < pendingFriendsMessages.length(); i++)
			{
				JSONObject obj = (JSONObject) pendingFriendsMessages.get(i);

				String mainInfo, email, type, id, token, status, avatar;

				try
				{
					mainInfo = obj.getString("name");
				} catch (JSONException e)
				{
					mainInfo = "";
				}
				try
				{
					email = obj.getString("email");
				} catch (JSONException e)
				{
					email = "";
				}
				try
				{
					type = obj.getString("type");
				} catch (JSONException e)
				{
					type = "";
				}
				try
				{
					id = obj.getString("id");
				} catch (JSONException e)
				{
					id = "";
				}
				try
				{
					token = obj.getString("token");
				} catch (JSONException e)
				{
					token = "";
				}
				try
				{
					avatar = obj.getString("avatar");
				} catch (JSONException e)
				{
					avatar = "";
				}

				// Rows marked "received" get both accept and decline icons in getView.
				status = "received";
				lvFriendsItems.add(new ListViewItem(mainInfo, email, id, type, false, status, token, avatar));
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		if (lvFriendsItems.size() == 1) lvFriendsItems.clear();// drop the pending header if there are no requests or messages
		// The relations header is added before its array is read, so the empty case below can take
		// it back out.
		lvFriendsItems.add(new ListViewItem(getString(R.string.friends_relations), "", "", "", true, "", "", ""));

		try
		{
			JSONArray friendsList = new JSONArray(Preferences.getString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", new JSONArray().toString()));

			// Example: with no pending rows the list holds only this header (size 1), so it
			// becomes a single "no data" separator; with two pending requests it holds header, two
			// rows and relations header (size 4), so only the relations header is removed.
			if (friendsList.length() == 0)
			{
				if (lvFriendsItems.size() > 1) lvFriendsItems.remove(lvFriendsItems.size() - 1);
				else
				{
					lvFriendsItems.remove(lvFriendsItems.size() - 1);
					lvFriendsItems.add(new ListViewItem(getString(R.string.no_data), "", "", "", true, "", "", ""));
				}
			}

			for (int i = 0; i < friendsList.length(); i++)
			{
				JSONObject obj = (JSONObject) friendsList.get(i);
				String mainInfo, email, type, id, token, status, avatar;

				try
				{
					mainInfo = obj.getString("name");
				} catch (JSONException e)
				{
					mainInfo = "";
				}
				try
				{
					email = obj.getString("email");
				} catch (JSONException e)
				{
					email = "";
				}
				try
				{
					type = obj.getString("type");
				} catch (JSONException e)
				{
					type = "";
				}
				try
				{
					id = obj.getString("id");
				} catch (JSONException e)
				{
					id = "";
				}
				try
				{
					token = obj.getString("token");
				} catch (JSONException e)
				{
					token = "";
				}
				try
				{
					avatar = obj.getString("avatar");
				} catch (JSONException e)
				{
					avatar = "";
				}

				// "completed" rows never show the accept icon and show a delete icon only in edit
				// mode.
				status = "completed";
				lvFriendsItems.add(new ListViewItem(mainInfo, email, id, type, false, status, token, avatar));
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void setUpButtonListener()
	{
		bAddFriend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAddFriendDialog();
			}
		});
	}

	/**
	 * Leaving either mode clears the editing flag and redraws so the delete icons hide again,
	 * before the parent's save handling runs.
	 */
	@Override
	public void performSaveClick()
	{
		if (inEditMode)
		{
			inEditMode = false;
			setIsEditing(false);
			listAdapter.notifyDataSetChanged();
		}
		else if (inUpgradeMode)
		{
			inUpgradeMode = false;
			setIsEditing(false);
			listAdapter.notifyDataSetChanged();
		}
		super.performSaveClick();
	}

	/**
	 * Pressing back while a mode is on only leaves that mode and redraws; the press is consumed
	 * and the parent's handling is skipped.
	 */
	@Override
	public void onBackPressed()
	{
		if (inEditMode)
		{
			inEditMode = false;
			listAdapter.notifyDataSetChanged();
		}
		else if (inUpgradeMode)
		{
			inUpgradeMode = false;
			listAdapter.notifyDataSetChanged();
		}
		else
		{
			super.onBackPressed();
		}
	}

	private void setRelation(String rel)
	{
		relation = rel;
	}

	/**
	 * Fills a new list, so the adapter of an earlier search keeps its own. A user with neither
	 * name gives the text " ". Array-level parse errors stop the loop, keeping the users added so
	 * far.
	 */
	private void populateUserSearch(JSONArray usersJSONArray)
	{
	    // Runs on SearchTask's background thread; the UsersAdapter over this list is built
	    // afterwards in onPostExecute.
	    users = new ArrayList<>();
		try
		{
			for (int i = 0; i < usersJSONArray.length(); i++)
			{
				JSONObject obj = usersJSONArray.getJSONObject(i);

				String firstname = "", lastname = "", avatar = "", email = "";
				try
				{
					firstname = obj.getString("firstname");
				} catch (JSONException ignored)
				{
				}

				try
				{
					lastname = obj.getString("lastname");
				} catch (JSONException ignored)
				{
				}
				try
				{
					avatar = obj.getString("avatar");
				} catch (JSONException ignored)
				{
				}
				try
				{
					email = obj.getString("email");
				} catch (JSONException ignored)
				{
				}

				// The display text is the first and last name joined by a space, for example
				// "Anna" and "Berg" give "Anna Berg"; the filter matches typed text against this
				// string.
				users.add(new ListViewItem(firstname + " " + lastname, avatar, email, 0));
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new UsersAdapter over the current users field, so the adapter's copy for filtering
	 * is taken at this moment, after each search finishes.
	 */
	private void setUpAutoComplete(AutoCompleteTextView etSearch, List<ListViewItem> objects)
	{

        searchAdapter = new UsersAdapter();
		searchAdapter.setNotifyOnChange(true);
		etSearch.setAdapter(searchAdapter);
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Progress bar of the add dialog that is currently open; it is reassigned each time a dialog
	 * opens.
	 */
	ProgressBar search;

	/**
	 * Opens the add dialog with a name field that searches users and an email field. The layout's
	 * own buttons close it, so each button handler dismisses the dialog itself.
	 */
	private void showAddFriendDialog()
	{

	    // A fresh list per dialog drops results of an earlier dialog's search, and a pick that
	    // the earlier dialog was closed on is dropped too.
	    users = new ArrayList<>();
	    selectedMail = "";
	    selectedName = "";
	    selectedAvatar = "";

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View contentView = inflater.inflate(R.layout.dialog_add_friend, null);

			// Kept in a field so that SearchTask can show and hide it.
			search = contentView.findViewById(R.id.pbFriendsSearch);

			((TextView) contentView.findViewById(R.id.tvFriendsOr)).setTextColor(mStyleHelper.getPrimaryTextColor());

			final AutoCompleteTextView etName = contentView.findViewById(R.id.etAddFriendName);
			etName.setTextColor(mStyleHelper.getPrimaryTextColor());
			etName.setHintTextColor(mStyleHelper.getSecondaryTextColor());
			etName.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{

					// search once, when the fourth character is typed
					if (s.length() == 4)
					{
					    // alreadySearched becomes true only when a response has status success,
					    // and dropping below four characters resets it. Example: typing "anna"
					    // searches for "anna", typing "annab" only filters those results locally,
					    // and deleting to "ann" and then typing "anne" searches again.
					    if (!alreadySearched)
						{
							// The query goes through a field because the task receives only the
							// view; the background thread reads it when it runs.
							currentSearchString = s.toString();
							new SearchTask().execute(etName);
						}
					}
					else if (s.length() < 4)
					{
						alreadySearched = false;
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)

				{


				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});

			etName.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Logging.debug("TEST", "Selected pos.: " + position);
					// The clicked row comes from the adapter's current filtered list, not from
					// users by index.
					ListViewItem selectedUser = (ListViewItem) parent.getItemAtPosition(position);

					for (int i = 0; i < users.size(); i++)
					{
						Logging.debug("TEST", "pos " + i + " mail" + users.get(i).getInfo());
					}

					// These values last until OK or Cancel and win over the email field when OK is
					// pressed.
					selectedMail = selectedUser.getInfo();
					selectedName = selectedUser.getText();
					selectedAvatar = selectedUser.getAvatar();

				}
			});

		final EditText etEmail = contentView.findViewById(R.id.etAddFriendMail);
		etEmail.setTextColor(mStyleHelper.getPrimaryTextColor());
		etEmail.setHintTextColor(mStyleHelper.getSecondaryTextColor());
		etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

			final Button bCancel = contentView.findViewById(R.id.cancel_button);
			Button bOK = contentView.findViewById(R.id.ok_button);

			b.setView(contentView);
		// show returns the dialog, so the handlers below can dismiss it and the theme can be
		// applied after it is created.
		final AlertDialog d = b.show();
		mStyleHelper.updateDialogUiTheme(d);

        bCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// Hides the keyboard using the window token of whichever field has focus.
				if (etEmail.hasFocus())
				{
					((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
                }
                else if (etName.hasFocus())
				{
					((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etName.getWindowToken(), 0);
				}
				// Clearing the pick keeps it out of the next dialog's request.
				selectedName = "";
				selectedMail = "";
				selectedAvatar = "";
				d.dismiss();
			}
		});
		bOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A pick wins over the typed address; with neither, OK does nothing and the dialog
				// stays open.
				if (selectedMail.equals("")) selectedMail = etEmail.getText().toString();
				if (selectedMail.equals("")) return;
				// The arguments come in the order addFriend reads them: action, email, relation
				// type, name, avatar; name and avatar are empty when the address was typed.
				new ManageRelationTask().execute("request", selectedMail, relation, selectedName, selectedAvatar);
				if (etEmail.hasFocus())
				{
					((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
                }
                else if (etName.hasFocus())
				{
					((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etName.getWindowToken(), 0);
				}
				selectedMail = "";
				selectedName = "";
				selectedAvatar = "";
				// Reset so that the next dialog's fourth character starts a new search.
				alreadySearched = false;
				d.dismiss();
			}
		});
		// When the dialog appears, the email field takes focus and the keyboard is forced open.
		etEmail.requestFocus();
		((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Shared between the text watcher on the UI thread and SearchTask's background thread, which
	 * sets it to true.
	 */
	boolean alreadySearched;
	private String currentSearchString = "";

	/**
	 * Runs one user search for currentSearchString; the view passed to execute comes back to
	 * onPostExecute so that the results attach to that field.
	 */
	private class SearchTask extends AsyncTask<View, Void, View>
	{
	@Override
	protected void onPreExecute()
	{
	setAddFriendPBVisibility(View.VISIBLE);
		super.onPreExecute();
		}

	@Override
	protected View doInBackground(View... views)
	{
	// The search text is URL-encoded into the path and the stored access token goes in the query;
	// a null response leaves users and alreadySearched as they were.
	JSONObject response = (MainActivity.GET(String.format("https://www.training-service.example/api/v1/social/search/%s?access_token=%s", Uri.encode(currentSearchString), Preferences.getString("ACCESS_TOKEN"))));
	try {
	Logging.debug("TEST", "string: " + currentSearchString);

	// A non-success or missing status goes to the catch with users unchanged; alreadySearched is
	// set before the results array is read, so a success without results still counts as searched.
	if (response != null && response.getString("status").equals("success")) {
    alreadySearched = true;
	populateUserSearch(response.getJSONArray("results"));
	}
	} catch (JSONException e) {
	e.printStackTrace();
	}

	return views[0];
	}

	/**
	 * Attaches an adapter and opens the dropdown even after a failed search; the dropdown then
	 * shows whatever users holds, which is the empty list of a new dialog or an earlier search's
	 * results.
	 */
	@Override
	protected void onPostExecute(View view)
	{
		AutoCompleteTextView autoCompleteView = (AutoCompleteTextView)view;

		setUpAutoComplete(autoCompleteView, users);
		setAddFriendPBVisibility(View.GONE);

		autoCompleteView.showDropDown();

	}
	}

	/**
	 * Draws lvFriendsItems, choosing the separator layout or the entry layout by getisBoolSep; a
	 * view is inflated fresh for each position and the passed convertView is replaced.
	 */
	class MyListAdapter extends ArrayAdapter<ListViewItem>
	{

		public MyListAdapter()
		{

			super(getActivity(), R.layout.list_item_friends, lvFriendsItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			// Reads the field list directly, which is the same list object the adapter was given.
			final ListViewItem currentItem = lvFriendsItems.get(position);

			if (currentItem.getisBoolSep())
			{
				convertView = inflater.inflate(R.layout.list_item_friends_separator, parent, false);
				convertView.setClickable(false);

				TextView txt = convertView.findViewById(R.id.tvFriendsName);
				mStyleHelper.setTextViewStyle(txt, 17, Typeface.NORMAL);

				// Only the light theme gets the grey separator background.
				if (!mStyleHelper.isDarkTheme()) convertView.setBackgroundColor(Color.rgb(232,232,232));

				txt.setTextColor(mStyleHelper.getPrimaryTextColor());
				txt.setText(currentItem.getText());

			}
			else
			{
				convertView = inflater.inflate(R.layout.list_item_friends, parent, false);
				convertView.setClickable(false);

				convertView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());

				TextView caption = convertView.findViewById(R.id.tvFriendsMainText);
				TextView disclaimer = convertView.findViewById(R.id.tvFriendsInfoText);
				ImageView complete = convertView.findViewById(R.id.ivFriendsAccept);
				ImageView delete = convertView.findViewById(R.id.ivFriendsCancel);
				ImageView avatar = convertView.findViewById(R.id.ivFriendsAvatar);
				ImageView upgrade = convertView.findViewById(R.id.ivFriendsUpgradeDowngrade);

				disclaimer.setTextColor(mStyleHelper.getPrimaryTextColor());

				disclaimer.setText(currentItem.getInfo());
				mStyleHelper.setTextViewStyle(disclaimer, 11, Typeface.NORMAL);

				// With a name, the row shows the name and hides the info line; without one, the
				// info text takes its place at the larger size, centered vertically.
				if (!currentItem.getText().equals(""))
				{
					Logging.debug("TEST", "Name is present ");
					caption.setTextColor(mStyleHelper.getPrimaryTextColor());
					caption.setText(currentItem.getText());
					mStyleHelper.setTextViewStyle(caption, 17, Typeface.NORMAL);
					disclaimer.setVisibility(View.GONE);
				}
				else
				{
					Logging.debug("TEST", "Setting info params");
					caption.setVisibility(View.GONE);
					mStyleHelper.setTextViewStyle(disclaimer, 17, Typeface.NORMAL);

					LinearLayout.LayoutParams disclaimerParams = (LinearLayout.LayoutParams) disclaimer.getLayoutParams();
					disclaimerParams.gravity = 0x10;// Gravity.CENTER_VERTICAL
					disclaimer.setLayoutParams(disclaimerParams);
				}

				// The status picks the icons: "sent" rows offer only cancel and "received" rows
				// offer accept and decline, both keyed by the request token; "completed" rows
				// offer delete with the item's uuid, and only in edit mode.
				if (currentItem.getStatus().equals("sent"))
				{
					// Sent rows hide the avatar view when the entry has no avatar, instead of
					// passing it to ImageHelper.
					if (currentItem.getAvatar().equals("")) avatar.setVisibility(View.GONE);
					else
					{
						ImageHelper.manageAvatar(currentItem, avatar);
					}
					complete.setVisibility(View.GONE);
					delete.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// Cancelling your own sent request uses the same reject call as
							// declining a received one; deleteRelation drops the token from both
							// pending arrays.
							new ManageRelationTask().execute("decline", currentItem.getToken());
						}
					});
				}
				else if (currentItem.getStatus().equals("received"))
				{
					ImageHelper.manageAvatar(currentItem, avatar);
					complete.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							new ManageRelationTask().execute("accept", currentItem.getToken());
						}
					});

					delete.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							new ManageRelationTask().execute("decline", currentItem.getToken());
						}
					});
				}
				else if (currentItem.getStatus().equals("completed"))
				{
					ImageHelper.manageAvatar(currentItem, avatar);
					complete.setVisibility(View.GONE);
					// Outside edit mode the delete icon is hidden and the text gets 10 pixels of
					// left padding.
					if (!inEditMode)
					{
						convertView.setClickable(false);
						delete.setVisibility(View.GONE);
						caption.setPadding(10, 0, 0, 0);
						disclaimer.setPadding(10, 0, 0, 0);
					}
					else if (inEditMode)
					{
						convertView.setClickable(false);
						delete.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								new ManageRelationTask().execute("delete", currentItem.getUuid());
							}
						});

					}
					else if (inUpgradeMode)
					{
						delete.setVisibility(View.GONE);
						convertView.setClickable(true);
					}
					else
					{
						convertView.setClickable(false);
					}

				}

			}

			return convertView;
		}
	}

	/**
	 * Runs one relation action off the UI thread: the first parameter names the action, the rest
	 * are its arguments, and doInBackground returns the text to toast.
	 */
	private class ManageRelationTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Parameter layouts: request (email, type, name, avatar), delete (relation id), accept
			// (token), decline (token), change (type, id). An unknown action makes no request and
			// returns the generic text.
			if (params[0].equals("request")) return addFriend(params[1], params[2], params[3], params[4]);
			else if (params[0].equals("delete")) return deleteRelation("", "relation", params[1]);
			else if (params[0].equals("accept")) return acceptRelation(params[1]);
			else if (params[0].equals("decline")) return deleteRelation(params[1], "request", "");
			else if (params[0].equals("change")) return setRelationType(params[1], params[2]);

			return getString(R.string.toaster_something_wrong);
		}

		@Override
		protected void onPostExecute(String message)
		{
			// This runs for every outcome, so the list is rebuilt from preferences and a sync is
			// started even when the action failed.
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			populateMyListItems();
			listAdapter.notifyDataSetChanged();
			mainActivity.startSyncTask();
			super.onPostExecute(message);
		}

		/**
		 * Asks the server to change a relation's type. On success it sets the stored type of every
		 * entry with that id when the type is "upgrade" or "downgrade"; any other type saves the
		 * list unchanged.
		 */
		private String setRelationType(String type, String id)
		{

			String apiURL = String.format("https://www.training-service.example/api/v1/social/change/relation/%s/%s?access_token=%s", type, id, Preferences.getString("ACCESS_TOKEN"));
			// the query part carries the access token
			Logging.debug("TEST", apiURL.split("\\?")[0]);
			JSONObject response = MainActivity.POST_NO_PAYLOAD(apiURL);
			// No response (no connection) gives the generic toast.
			if (response == null) return getString(R.string.toaster_something_wrong);
			try
			{
				// A failure message other than the one known key gives the generic text; a
				// response with no status or no message reaches the catch and gives it too.
				if (!response.getString("status").equals("success"))
				{

					switch (response.getString("message"))
					{
						case "toaster_relation_not_found":
							return getString(R.string.toaster_relation_not_found);
						default:
							return getString(R.string.toaster_something_wrong);
					}
				}

				JSONArray friendsList = new JSONArray(Preferences.getString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", new JSONArray().toString()));

				for (int i = 0; i < friendsList.length(); i++)
				{
					if (((JSONObject) friendsList.get(i)).getString("id").equals(id))
					{
						if (type.equals("upgrade")) ((JSONObject) friendsList.get(i)).put("type", "trainer");
						else if (type.equals("downgrade")) ((JSONObject) friendsList.get(i)).put("type", "friend");
					}
				}

				Preferences.putString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", friendsList.toString());

				// A success whose message is not listed here falls through to the generic text,
				// after the list has already been saved.
				switch (response.getString("message"))
				{
					case "now_you_have_trainer_relation":
						return getString(R.string.mail_landing_trainer_request_text);
					case "now_you_have_friend_relation":
						return getString(R.string.mail_landing_friend_request_text);
					case "now_you_have_customer_relation":
						return getString(R.string.mail_landing_customer_request_text);

					default:

						break;
				}

			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			return getString(R.string.toaster_something_wrong);
		}

		/**
		 * Sends the address and relation type; on success it records the request locally as a sent
		 * entry, so it shows before the next sync.
		 */
		private String addFriend(String mail, String type, String name, String avatar)
		{

			JSONObject jObject = new JSONObject();
			try
			{
				jObject.put("email", mail);
				jObject.put("type", type);
			} catch (JSONException ignored)
			{
			}

			Logging.debug("TEST", "https://www.training-service.example/api/v1/social/add");
			Logging.debug("TEST", jObject.toString());
			JSONObject response = MainActivity.POST_SINGLE_OBJECT("https://www.training-service.example/api/v1/social/add?access_token=" + Preferences.getString("ACCESS_TOKEN"), jObject);
			// A null response gives the generic text and nothing is stored.
			if (response == null) return getString(R.string.toaster_something_wrong);
			try
			{
				if (response.getString("status").equals("success"))
				{
					JSONArray pendingFriendsRequests = new JSONArray(Preferences.getString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_REQUESTS", new JSONArray().toString()));

					JSONObject friendRequest = new JSONObject();

					friendRequest.put("type", type);
					friendRequest.put("status", "sent");
					friendRequest.put("email", mail);

					// Name and avatar are stored only when non-empty; when absent,
					// populateMyListItems reads them back as empty strings through its catch
					// blocks.
					if (!name.equals("")) friendRequest.put("name", name);
					if (!avatar.equals("")) friendRequest.put("avatar", avatar);

					// This token is what a later cancel sends to reject the request. The stored
					// entry has no id, so its row gets an empty one.
					friendRequest.put("token", response.getString("message_token"));

					pendingFriendsRequests.put(friendRequest);
					Preferences.putString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_REQUESTS", pendingFriendsRequests.toString());

					Logging.debug("TEST", Preferences.getString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_REQUESTS", new JSONArray().toString()));

					return getString(R.string.toaster_request_sent);
				}
				else
				{
					switch (response.getString("message"))
					{
						case "toaster_relation_already":
							return getString(R.string.toaster_relation_already);
						case "toaster_relation_self":
							return getString(R.string.toaster_relation_self);
						default:
							return getString(R.string.toaster_something_wrong);
					}
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			return getString(R.string.toaster_something_wrong);
		}

		/**
		 * Accepts a received request by its token and moves that entry from the pending messages
		 * to the friends list.
		 */
		private String acceptRelation(String token)
		{
			String apiURL = String.format("https://www.training-service.example/api/v1/social/request/accept/%s?access_token=%s", token, Preferences.getString("ACCESS_TOKEN"));
			Logging.debug("TEST", apiURL.split("\\?")[0]);
			JSONObject response = MainActivity.POST_NO_PAYLOAD(apiURL);
			if (response == null) return getString(R.string.toaster_something_wrong);
			try
			{
				// Success here is judged by the message field, not by status.
				if (response.get("message").equals("request_accepted"))
				{
					JSONArray newPendingFriendsMessages = new JSONArray();

					JSONArray friendsList = new JSONArray(Preferences.getString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", new JSONArray().toString()));

					JSONArray pendingFriendsMessages = new JSONArray(Preferences.getString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_MESSAGES", new JSONArray().toString()));

					// move the accepted message into the friends list
					for (int i = 0; i < pendingFriendsMessages.length(); i++)
					{
						// One pass copies all other entries into the new array in their order; an
						// entry without a token throws, and the catch then returns the generic
						// text with neither array saved.
						JSONObject obj = (JSONObject) pendingFriendsMessages.get(i);
						if (!obj.getString("token").equals(token))
						{
							newPendingFriendsMessages.put(obj);
						}
						else
						{
							// The server's relation id becomes the entry's id, the key that
							// deleteRelation and setRelationType match against.
							obj.put("status", "completed");
							obj.put("id", response.getString("relation_id"));
							friendsList.put(obj);
						}
					}

					Preferences.putString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_MESSAGES", newPendingFriendsMessages.toString());
					Preferences.putString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", friendsList.toString());
					return getString(R.string.mail_landing_friend_request_text);
				}
				else return getString(R.string.toaster_something_wrong);
			} catch (JSONException e)
			{
				e.printStackTrace();
				return getString(R.string.toaster_something_wrong);
			}
		}

		/**
		 * Handles two cases: type "request" rejects by token and drops that token from both
		 * pending arrays, and type "relation" removes by id and drops matching entries from the
		 * friends list. Callers pass an empty string for the argument their case does not use.
		 */
		private String deleteRelation(String token, String type, String id)
		{

			String apiURL = "";
			// The URL is chosen by type; callers in this class pass only "request" or "relation".
			if (type.equals("request"))
			{
				apiURL = String.format("https://www.training-service.example/api/v1/social/request/reject/%s?access_token=%s", token, Preferences.getString("ACCESS_TOKEN"));
			}
			else if (type.equals("relation"))
			{
				apiURL = String.format("https://www.training-service.example/api/v1/social/remove/%s?access_token=%s", id, Preferences.getString("ACCESS_TOKEN"));
			}

			Logging.debug("TEST", apiURL.split("\\?")[0]);

			JSONObject response = MainActivity.POST_NO_PAYLOAD(apiURL);
			if (response == null) return getString(R.string.toaster_something_wrong);

			JSONArray pendingFriendsMessages;
			JSONArray friendsList;
			JSONArray newRelations;

			try
			{
				if (response.get("status").equals("success"))
				{
					if (type.equals("request"))
					{
						pendingFriendsMessages = new JSONArray(Preferences.getString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_MESSAGES", new JSONArray().toString()));
						JSONArray newPendingFriendsMessages = new JSONArray();

						for (int i = 0; i < pendingFriendsMessages.length(); i++)
						{
							JSONObject obj = (JSONObject) pendingFriendsMessages.get(i);
							// Filtering both arrays by the token lets one call serve both the
							// cancel of a sent request and the decline of a received one.
							if (!obj.getString("token").equals(token)) newPendingFriendsMessages.put(obj);
						}

						JSONArray pendingFriendsRequests = new JSONArray(Preferences.getString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_REQUESTS", new JSONArray().toString()));

						JSONArray newPendingFriendsRequests = new JSONArray();

						for (int i = 0; i < pendingFriendsRequests.length(); i++)
						{
							JSONObject obj = (JSONObject) pendingFriendsRequests.get(i);
							if (!obj.getString("token").equals(token)) newPendingFriendsRequests.put(obj);
						}

						Preferences.putString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_MESSAGES", newPendingFriendsMessages.toString());
						Preferences.putString(Preferences.getString("USER_LOGIN") + "_PENDING_FRIENDS_REQUESTS", newPendingFriendsRequests.toString());

						return getString(R.string.email_message_request_rejected_subject);
					}
					else if (type.equals("relation"))
					{

						friendsList = new JSONArray(Preferences.getString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", new JSONArray().toString()));

						newRelations = new JSONArray();

						for (int i = 0; i < friendsList.length(); i++)
						{
							JSONObject obj = (JSONObject) friendsList.get(i);
							// Every entry with that id is dropped, so duplicate entries are
							// removed as well.
							if (!obj.getString("id").equals(id)) newRelations.put(obj);
						}

						Preferences.putString(Preferences.getString("USER_LOGIN") + "_FRIENDS_LIST", newRelations.toString());

						return getString(R.string.toaster_relation_removed);

					}
					return getString(R.string.toaster_something_wrong);
				}
				else
				{
					// Only the exact server text "Relation not found!" maps to its own message.
					switch (response.getString("message"))
					{
						case "Relation not found!":
							return getString(R.string.toaster_relation_not_found);
						default:
							return getString(R.string.toaster_something_wrong);
					}
				}
			} catch (JSONException e)
			{
				// A parse error returns the generic text without writing to preferences.
				return getString(R.string.toaster_something_wrong);
			}
		}
	}

	/**
	 * Serves the autocomplete dropdown over users with its own prefix filter. tempItems is a copy
	 * taken at construction, so every filter pass searches the full search results while the shown
	 * list shrinks.
	 */
	class UsersAdapter extends ArrayAdapter<ListViewItem> implements Filterable
	{

		List<ListViewItem> tempItems;
		List<ListViewItem> suggestions;

		public UsersAdapter()
		{

			// ArrayAdapter keeps users as its data list, so the clear and add calls in
			// publishResults modify the users field's list.
			super(getActivity(), R.layout.list_item_users_search, users);
			tempItems = new ArrayList<>(users);
			suggestions = new ArrayList<>(users);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.list_item_users_search, parent, false);

			// picking the data to display
			ListViewItem currentUser = getItem(position);
			TextView name = convertView.findViewById(R.id.tvUserSearchText);
			ImageView avatar = convertView.findViewById(R.id.ivUserSearchImage);
			name.setText(currentUser.getText());
			name.setTextColor(mStyleHelper.getPrimaryTextColor());
			ImageHelper.manageAvatar(currentUser, avatar);
			return convertView;
		}

		private Filter nameFilter = new Filter()
		{
			// On selection, the text field receives the chosen user's display name.
			public String convertResultToString(Object resultValue)
			{
				return ((ListViewItem)resultValue).getText();
			}

			protected FilterResults performFiltering(CharSequence constraint)
			{
				if (constraint != null)
				{
					// A list of its own per pass, since the UI thread may still be publishing the last one.
					List<ListViewItem> suggestions = new ArrayList<>();
					for (ListViewItem lvi : tempItems)
					{
						// Case-insensitive prefix match on the display text: with "Anna Berg" and
						// "Annika Lund", "ANNI" keeps only "Annika Lund" and "anna b" keeps only
						// "Anna Berg".
						if (lvi.getText().toLowerCase().startsWith(constraint.toString().toLowerCase())) suggestions.add(lvi);
					}
					FilterResults filterResults = new FilterResults();
					filterResults.values = suggestions;
					filterResults.count = suggestions.size();
					return filterResults;
				}
				else
				{
					// A null constraint returns results with count 0, which publishResults
					// ignores.
					return new FilterResults();
				}
			}

			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				suggestions = (ArrayList<ListViewItem>) results.values;
				// Only a non-empty result replaces the shown rows, so a prefix that matches nobody
				// leaves the earlier rows in the adapter.
				if (results != null && results.count > 0)
				{
					clear();
					for (ListViewItem item : suggestions)
					{
						add(item);
						notifyDataSetChanged();
					}
				}
			}
		};

		/**
		 * Overrides ArrayAdapter's filter so that AutoCompleteTextView uses the prefix match
		 * above.
		 */
		@Override
		public Filter getFilter()
		{
			return nameFilter;
		}
	}
}
