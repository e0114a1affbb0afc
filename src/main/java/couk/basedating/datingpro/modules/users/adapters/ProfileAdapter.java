/*
 * Builds a scrolling profile page for one user. The page has a header card, a photo slider, the
 * user's sections and field values, and a closing send-message button; edit and upload rows appear
 * only when the shown user is the signed-in user. setData flattens the sections into one list and
 * decides edit mode. getItemCount, getItemViewType and onBindViewHolder all remap adapter
 * positions through the same offset steps, so the three must be changed together. The header card
 * also runs friendship actions: these call a friend-list model found by reflection, then rewrite
 * the static flags on ProfileActivity and the header's buttons. The adapter observes the user and
 * the photo slider and rebinds every row when either reports a change.
 */
package couk.basedating.datingpro.modules.users.adapters;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.dialog.Dialog;
import couk.basedating.application.dialog.DialogOption;
import couk.basedating.application.fieldeditor.BaseField;
import couk.basedating.application.fieldeditor.Section;
import couk.basedating.application.handlers.GeneralResponseHandler;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Slider;
import couk.basedating.application.util.Utils;
import couk.basedating.datingpro.modules.users.MyProfileActivity;
import couk.basedating.datingpro.modules.users.ProfileActivity;
import couk.basedating.datingpro.modules.users.R;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.OnSectionClickListener;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;
import couk.basedating.datingpro.modules.users.models.AuthUser;
import couk.basedating.datingpro.modules.users.models.User;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps no stored row positions of its own; each row's kind is worked out again from mEdit and
 * mFieldEditor on every call. Both must therefore be filled through setData before the list is
 * shown.
 */
public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> implements Observer {

	/**
	 * Type view bottom - send message button. Always at end
	 */
	private static final int TYPE_MSG_BUTTON = -1;

	/**
	 * Type view general - contains swipe with user logo and 
	 * title with age and username
	 */
	private static final int TYPE_GENERAL = 0;
    
    /**
	 * Type view section
	 */
    private static final int TYPE_SECTION = 1;
    
	/**
	 * Type field view
	 */
	private static final int TYPE_FIELD = 2;
    
    /**
	 * Type view edit
	 */
    private static final int TYPE_EDIT = 3;
    
    /**
	 * Type view media slider
	 */
    private static final int TYPE_MEDIA = 4;
    
	/**
	 * Activity for update profile(activity)
	 */
	private ProfileActivity mActivity;
    
	/**
	 * Profile being shown. It is null until setData and again after clearData, and getItemCount
	 * returns zero while it is null. onCreateViewHolder reads its id and name when it builds the
	 * media row, so it must be set before that row is created.
	 */
	private User mUser;
    
	/**
	 * Use for flag allow editing profile
	 */
	private boolean mEdit = false;

	/**
	 * All sections with fields, to display user info
	 */
	private ArrayList<Object> mFieldEditor = new ArrayList<Object>();
    
    /**
	 * Listener for action clicking to section.
	 */
	private OnSectionClickListener mOnSectionClickListener;

	/**
	 * Header card from the last bind of position 0. The friendship methods and their success
	 * handlers change its buttons directly, so they rely on the header having been bound first.
	 */
	private UserViewHolder mHolder;

	/**
	 * Construct object adapter.
	 * 
	 * @param activity activity
	 */
	public ProfileAdapter(ProfileActivity activity) {
		// Edit-mode click handlers cast this activity to MyProfileActivity, so the adapter showing
		// the signed-in user's own profile has to be given one.
		mActivity = activity;

		// An anonymous instance that overrides nothing, so edit-button clicks always have an
		// object to call until setOnSectionClickListener replaces it.
		mOnSectionClickListener = new OnSectionClickListener() {};
	}

	/**
	 * Create one instance of ViewHolder for recycler view to inflate
	 * 
	 * @param parent
	 * @param viewType
	 * @return view holder
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Would stay null only for a view type outside the six constants; getItemViewType returns
		// nothing else.
		ViewHolder vh = null;
        
        switch (viewType) {
			case TYPE_SECTION:
				vh = new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_section, parent, false));
				break;
			case TYPE_FIELD:
				vh = new FieldViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_field, parent, false));
				break;
			case TYPE_EDIT:
				vh = new EditViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_edit, parent, false));
				break;
			case TYPE_GENERAL:
				// Devices at API 21 or later get profile_card and older ones get
				// profile_card_kitkat. Both are read by the same UserViewHolder constructor, which
				// calls setOnClickListener on activate_user, so that id must exist in both
				// layouts.
				if (Build.VERSION.SDK_INT >= 21) {
					vh = new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_card, parent, false));
				} else {
					vh = new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_card_kitkat, parent, false));
				}

				break;
			case TYPE_MEDIA:
				// The slider is built for the current mUser when the row is created, not when it
				// is bound. The adapter then observes the slider, so any change it reports reaches
				// update and triggers notifyDataSetChanged.
				vh = new MediaViewHolder(mUser, LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_slider, parent, false));
				((MediaViewHolder)vh).mSlider.addObserver(this);
				
				break;
			case TYPE_MSG_BUTTON:				
				vh = new BottomViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.send_message_btn, parent, false));
				break;
        }

		return vh;
	}

	/**
	 * @see RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)
	 */
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		// offset
		if (!mEdit && position > 0) {
			// View mode has no profile edit row (logical 1) or upload row (logical 3), so adapter
			// positions are pushed past them. Adapter position 1 becomes 2, the slider. Position 2
			// becomes 3 here and 4 in the next step, the first flattened entry. In edit mode
			// positions are used as given.
			++position;
		}
		// Tested on the already shifted value, so only positions that started at 2 or above get
		// the second step; adapter position 1 stays at 2.
		if (!mEdit && position > 2) {
			++position;
		}

		// Header card. Every value here comes from mUser, and the holder is kept in mHolder so the
		// friendship callbacks can reach its buttons later.
		if (position == 0) {
			mHolder = ((UserViewHolder)holder);

			mHolder.mUserName.setText(mUser.getName());
			mHolder.mUserAge.setText(mUser.getAge() + " " + LanguagePages.getInstance().get("y_o", mActivity.getString(R.string.y_o)));
			
			mHolder.lbLookingFor.setText(LanguagePages.getInstance().get("field_looking_for", mActivity.getString(R.string.field_looking_for)) + ": ");
			// Reads as the sought gender's name, the age-range label, then min-max; for a range of
			// 25 to 35 the text ends with "25-35".
			mHolder.mLookingFor.setText(mUser.getLookingFor().getName() + ", " + LanguagePages.getInstance().get("field_age_range", mActivity.getString(R.string.field_age)) +  " " + mUser.getAgeMin() + "-" + mUser.getAgeMax());
            
			// Visitors get the online indicator and a tappable logo; the owner gets the activation
			// and moderation notices instead.
			if(!mEdit) {
				// Only the exact code "online" selects the online drawable; every other code
				// selects offline.
				if(mUser.getOnlineStatusCode().equals("online")){
					mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.online));
				}else {
					mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.offline));
				}
				mHolder.mUserStatus.setVisibility(View.VISIBLE);
				mHolder.mActivate.setVisibility(View.GONE);

				mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String imgUrl = mUser.getUserLogoUrl();
						// The image viewer opens only when the user has a non-empty logo URL;
						// otherwise the tap does nothing.
						if(imgUrl != null && !imgUrl.isEmpty()) {
							Bundle bundle = new Bundle();
							bundle.putString("image_url", imgUrl);
							bundle.putString("media_type", "gallery_image");
							Base.getInstance().startModuleActivity("media", "ViewImageActivity", bundle);
						}
					}
				});
			} else {
				mHolder.mUserStatus.setVisibility(View.GONE);

				// The activate button shows only while the profile is inactive. Its click handling
				// is attached once, in the UserViewHolder constructor, not here.
				if (mUser.getActivity()) {
					mHolder.mActivate.setVisibility(View.GONE);
				} else {
					String activateUserText = LanguagePages.getInstance().get("btn_activate", mActivity.getString(R.string.btn_activate));

					mHolder.mActivate.setText(activateUserText);
					mHolder.mActivate.setVisibility(View.VISIBLE);
				}

				// The moderation block and its text appear only while the owner's logo is awaiting
				// moderation.
				if (mUser.getIsLogoOnModeration()) {
					String moderationText = LanguagePages.getInstance().get("text_logo_on_moderation", mActivity.getString(R.string.text_logo_on_moderation));
					mHolder.mTvLogoOnModeration.setText(moderationText);
					mHolder.mLogoOnModeration.setVisibility(View.VISIBLE);
				} else {
					mHolder.mLogoOnModeration.setVisibility(View.GONE);
				}
			}

			mHolder.mUserLocation.setText(mUser.getLocation());
			// Makes the logo square by giving it a height equal to its width once it has been laid out.
			final ImageView userLogo = mHolder.mUserLogo;
			userLogo.post(new Runnable() {
				@Override
				public void run() {
					userLogo.getLayoutParams().height = userLogo.getWidth();
					userLogo.requestLayout();
				}
			});

			// The friend-request block's texts are filled in for every bind; whether the block
			// shows is decided only in the visitor branch below.
			String message = mUser.getFirstName() + " " + mUser.getSurname() + " " + LanguagePages.getInstance().get("text_accept_friend", mActivity.getString(R.string.text_accept_friend));
			mHolder.mAcceptFriendMessage.setText(message);
			mHolder.mAcceptFriend.setText(LanguagePages.getInstance().get("friends_btn_accept", mActivity.getString(R.string.friends_btn_accept)));
			mHolder.mDeclineFriend.setText(LanguagePages.getInstance().get("friends_btn_decline", mActivity.getString(R.string.friends_btn_decline)));

			// For the owner, a logo tap opens the avatar dialog on MyProfileActivity. The visitor
			// branch above attached the image viewer instead, so only one listener is ever set per
			// bind.
			if (mEdit) {
				mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							// From Android 6.0, the dialog waits until camera and storage read are
							// both granted. If either is missing, the request goes through
							// getPermissions first.
							if (ContextCompat.checkSelfPermission(mActivity,
									Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
									ContextCompat.checkSelfPermission(mActivity,
											Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							{
								// Holds only the missing permissions; for example, just
								// READ_EXTERNAL_STORAGE when the camera is already granted.
								ArrayList<String> arPermissions = new ArrayList<>();

								if (ContextCompat.checkSelfPermission(mActivity,
										Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
								{
									arPermissions.add(Manifest.permission.CAMERA);
								}

								if (ContextCompat.checkSelfPermission(mActivity,
										Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
								{
									arPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
								}

								mActivity.getPermissions(arPermissions, new Runnable() {
									@Override
									public void run() {
										((MyProfileActivity)mActivity).changeAvatarDialog();
									}
								});

								// Skips the direct call below so the dialog is not opened while
								// permissions are still being asked for; it is opened from the
								// Runnable instead.
								return;
							}
						}

						((MyProfileActivity)mActivity).changeAvatarDialog();
					}
				});
                
			} else {
				// The floating buttons are configured only from API 21 on. On older devices this
				// code leaves them with the visibility their layout gives them.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// These flags are static fields on ProfileActivity. The friendship success
					// handlers rewrite them, so a later rebind of the header shows buttons that
					// match the new state. youBlocked hides both the message and add-friend
					// buttons whatever canFriendRequest says.
					if (!ProfileActivity.youBlocked) {
						mHolder.mFabMessage.setVisibility(View.VISIBLE);
						mHolder.mFabMessage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putInt("contact_id", mUser.getId());
								bundle.putString("contact_name", mUser.getName());
								Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);
							}
						});

						if (ProfileActivity.canFriendRequest) {
							mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
							mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putInt("user_id", mUser.getId());
									bundle.putString("user_name", mUser.getName());
									Base.getInstance().startModuleActivity("friendlist", "RequestActivity", bundle);
								}
							});
						} else {
							mHolder.mFabAddFriend.setVisibility(View.GONE);
						}
					} else {
						mHolder.mFabMessage.setVisibility(View.GONE);
						mHolder.mFabAddFriend.setVisibility(View.GONE);
					}

					// Friendlist
					if (ProfileActivity.canFriendAccept) {
						// show friend block
						mHolder.mAcceptFriendBlock.setVisibility(View.VISIBLE);
						// show accept friend request button in action bar
						mHolder.mFabAcceptFriend.setVisibility(View.VISIBLE);

						// The floating accept button and the accept button inside the request
						// block both call acceptFriend.
						mHolder.mFabAcceptFriend.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								acceptFriend();
							}
						});

						mHolder.mAcceptFriend.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								acceptFriend();
							}
						});
					} else {
						// hide friend block
						mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
						// hide accept friend request button in action bar
						mHolder.mFabAcceptFriend.setVisibility(View.GONE);
					}

					// Only a listener is attached here. The decline button lives inside the
					// request block, whose visibility follows canFriendAccept.
					if (ProfileActivity.canFriendDecline) {
						mHolder.mDeclineFriend.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								declineFriend();
							}
						});
					}

					if (ProfileActivity.canFriendDelete) {
						mHolder.mFabDeleteFriend.setVisibility(View.VISIBLE);

						mHolder.mFabDeleteFriend.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Removal is confirmed first: OK calls deleteFriend, while Cancel
								// or backing out just dismisses the dialog and sends nothing.
								AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
								dialogBuilder.setMessage(LanguagePages.getInstance().get("text_remove_friend", mActivity.getString(R.string.text_remove_friend)));

								String okButton = LanguagePages.getInstance().get("btn_ok", mActivity.getString(R.string.ok));
								String cancelButton = LanguagePages.getInstance().get("action_cancel", mActivity.getString(R.string.action_cancel));

								dialogBuilder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										deleteFriend();
									}
								});

								dialogBuilder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								dialogBuilder.setCancelable(true);

								dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
									}
								});

								dialogBuilder.show();
							}
						});
					} else {
						mHolder.mFabDeleteFriend.setVisibility(View.GONE);
					}

					// Cancelling an outgoing request uses the same confirmation pattern, with OK
					// calling deleteRequest.
					if (ProfileActivity.canRequestDelete) {
						mHolder.mFabDeleteRequest.setVisibility(View.VISIBLE);

						mHolder.mFabDeleteRequest.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
								dialogBuilder.setMessage(LanguagePages.getInstance().get("text_cancel_friendship_request", mActivity.getString(R.string.text_cancel_friendship_request)));

								String okButton = LanguagePages.getInstance().get("btn_ok", mActivity.getString(R.string.ok));
								String cancelButton = LanguagePages.getInstance().get("action_cancel", mActivity.getString(R.string.action_cancel));

								dialogBuilder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										deleteRequest();
									}
								});

								dialogBuilder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								dialogBuilder.setCancelable(true);

								dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
									}
								});

								dialogBuilder.show();
							}
						});
					} else {
						mHolder.mFabDeleteRequest.setVisibility(View.GONE);
					}
				}
			}

			// show progress
			mActivity.showProgress(true);

			// Loads the icon's "great" image resized to 300 by 300, with the dummy logo shown
			// while loading and on error. NO_CACHE makes Picasso skip its HTTP disk cache and go
			// to the network. into() returns at once, and the result arrives through the callback.
			Picasso.with(mHolder.mUserLogo.getContext())
				.load(mUser.getIcon().getImagePath("great"))
				.networkPolicy(NetworkPolicy.NO_CACHE)
				.placeholder(R.drawable.user_logo_dummy)
				.error(R.drawable.user_logo_dummy)
				.resize(300, 300)
				.into(mHolder.mUserLogo, new Callback() {
					@Override
					public void onSuccess() {

					}

					@Override
					public void onError() {
						// After a failed load, the connect screen opens only when there is no
						// internet connection; other failures just leave the dummy image.
						if (!Utils.isConnectedToInternet()) {
							Base.getInstance().startBaseActivity("ConnectActivity");
							return;
						}
					}
				});

			// hide progress
			mActivity.showProgress(false);

			// Each kind of row resets its root to full width and wrap-content height every time it
			// is bound.
			mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT
			));
		} else if(position == 1){
			// Edit mode only. This is the whole-profile edit button, which calls the listener's
			// onClick with no section.
			EditViewHolder h = (EditViewHolder)holder;

			h.mEdit.setText(LanguagePages.getInstance().get("btn_edit", h.mEdit.getContext().getString(R.string.btn_edit)));
			h.mEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnSectionClickListener.onClick();
				}
			});

			h.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT
			));
		} else if(position == 2){
			MediaViewHolder h = (MediaViewHolder)holder;

			// The photos title always shows for the owner, and for visitors only when the slider
			// has items; another user's empty gallery shows no title.
			if(mEdit || (h.mSlider.getCount() > 0)){
				h.mPhotos.setText(LanguagePages.getInstance().get("photos", h.mPhotos.getContext().getString(R.string.header_photos)));
				h.mPhotos.setVisibility(View.VISIBLE);
			} else {
				// hide title
				h.mPhotos.setVisibility(View.GONE);
			}

			// params layout
			h.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT
			));
		} else if(position == 3){
			// Edit mode only. This is the upload button, which goes through the same permission
			// step as the owner's logo before calling uploadPhoto on MyProfileActivity.
			EditViewHolder h = (EditViewHolder)holder;

			h.mEdit.setText(LanguagePages.getInstance().get("gallery_btn_upload", h.mEdit.getContext().getString(R.string.btn_upload)));
			h.mEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (ContextCompat.checkSelfPermission(mActivity,
								Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
								ContextCompat.checkSelfPermission(mActivity,
										Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
						{
							ArrayList<String> arPermissions = new ArrayList<>();

							if (ContextCompat.checkSelfPermission(mActivity,
									Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
							{
								arPermissions.add(Manifest.permission.CAMERA);
							}

							if (ContextCompat.checkSelfPermission(mActivity,
									Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							{
								arPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
							}

							mActivity.getPermissions(arPermissions, new Runnable() {
								@Override
								public void run() {
									((MyProfileActivity)mActivity).uploadPhoto();
								}
							});

							return;
						}
					}

					((MyProfileActivity)mActivity).uploadPhoto();
				}
			});

			h.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT
			));
		} else {
			// offset
			position -= 4;

			// Rows from logical 4 onwards index mFieldEditor. In edit mode adapter position 4 is
			// entry 0; in view mode adapter position 2 maps to logical 4 and so is entry 0. An
			// index equal to the list size is the final row and falls through to the bottom
			// button.
			if (position >= 0 && position < mFieldEditor.size()) {
				// An exception while binding an entry, such as a holder of another kind, is passed
				// to Base.reportCrash, and the row keeps whatever it showed before.
				try {
					final Object o = mFieldEditor.get(position);
	            
					// Entries are a Section header, a BaseField, or the one-element Section[] that
					// setData adds after each section in edit mode.
					if (o instanceof Section) {
						Section section = (Section)o;

						SectionViewHolder h = (SectionViewHolder)holder;
						h.mName.setText(section.getName());
						// hide title section if no fields
						if ((section.getFields().length > 0) || mEdit) {
							h.mName.setVisibility(View.VISIBLE);
						} else {
							h.mName.setVisibility(View.GONE);
						}
		                
						h.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT
						));
					} else if (o instanceof BaseField) {
						BaseField field = (BaseField)o;

						FieldViewHolder h = (FieldViewHolder)holder;
						h.mName.setText(field.getName());
						// The value column shows the field's getStringValue text.
						h.mValue.setText(field.getStringValue());
		                
						h.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT
						));
					} else {
						// The remaining case is the Section[] edit entry; its button passes the
						// section it wraps to the listener's onClick.
						EditViewHolder h = (EditViewHolder)holder;

						h.mEdit.setText(LanguagePages.getInstance().get("btn_edit", h.mEdit.getContext().getString(R.string.btn_edit)));
						h.mEdit.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mOnSectionClickListener.onClick(((Section[])o)[0]);
							}
						});
		                
						h.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT
						));
					}
				} catch (Exception e) {
					Base.reportCrash(e);
				}
			} else {
				// Reached only for the last row, whose index into the flattened list equals
				// mFieldEditor.size().
				BottomViewHolder h = (BottomViewHolder)holder;

				// Hidden for the owner and while youBlocked is set; the row itself still exists
				// and still gets its layout parameters.
				if (ProfileActivity.youBlocked || mEdit) {
					h.mSendMsgBtn.setVisibility(View.GONE);
				} else {
					String text = LanguagePages.getInstance().get("action_im_chat", mActivity.getString(R.string.bt_send));
					h.mSendMsgBtn.setText(text);

					h.mSendMsgBtn.setVisibility(View.VISIBLE);
					h.mSendMsgBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putInt("contact_id", mUser.getId());
							bundle.putString("contact_name", mUser.getName());
							Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);
						}
					});
				}

				h.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT
				));
			}
		}
	}

	/**
	 * Accept friendship request
	 *
	 * @return void
	 */
	public void acceptFriend() {
		// Friendlist is looked up by class name at run time, and accept is invoked with a null
		// receiver, so it must be a static method taking the user id and a handler. A missing
		// class or method, or an exception from the call, is only passed to Base.reportCrash, and
		// nothing changes on screen.
		try {
			Class<?> classModel = Class.forName("couk.basedating.datingpro.modules.friendlist.models.Friendlist");
			Method method = classModel.getDeclaredMethod("accept", int.class, GeneralResponseHandler.class);
			method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
				@Override
				public void onSuccess() {
					// update flags display block friendship request
					ProfileActivity.canFriendRequest = false;
					// Once accepted, the two users are friends. Only deleting stays allowed, so a
					// rebind of the header shows the delete button and no request buttons.
					ProfileActivity.canFriendAccept = false;
					ProfileActivity.canFriendDecline = false;
					ProfileActivity.canFriendDelete = true;
					ProfileActivity.canRequestDelete = false;

					// hide accept button from action bar
					mHolder.mFabAcceptFriend.setVisibility(View.GONE);
					mHolder.mFabDeleteFriend.setVisibility(View.VISIBLE);
					// hide friend block
					mHolder.mAcceptFriendBlock.setVisibility(View.GONE);

					// The delete button may have no listener yet, because the bind step attaches
					// one only when canFriendDelete was already true. The same
					// confirm-then-deleteFriend handler is therefore attached here.
					mHolder.mFabDeleteFriend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
							dialogBuilder.setMessage(LanguagePages.getInstance().get("text_remove_friend", mActivity.getString(R.string.text_remove_friend)));

							String okButton = LanguagePages.getInstance().get("btn_ok", mActivity.getString(R.string.ok));
							String cancelButton = LanguagePages.getInstance().get("action_cancel", mActivity.getString(R.string.action_cancel));

							dialogBuilder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteFriend();
								}
							});

							dialogBuilder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							dialogBuilder.setCancelable(true);

							dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							});

							dialogBuilder.show();
						}
					});

					// refresh options menu
					mActivity.invalidateOptionsMenu();
					// show message
					String message = LanguagePages.getInstance().get("friend_request_accepted", mActivity.getString(R.string.friend_request_accepted));
					mActivity.showMessage(message);
				}

				@Override
				public void onFailure(String[] errors) {
					// Server errors are shown through the activity, and the flags and buttons stay
					// as they were.
					mActivity.showMessages(errors);
				}
			});
		}
		catch (Exception ex) {
			Base.reportCrash(ex);
		}
	}

	/**
	 * Decline friendship request
	 *
	 * @return void
	 */
	public void declineFriend() {
		// Same reflective call pattern as acceptFriend, invoking the model's decline method for
		// the shown user.
		try {
			Class<?> classModel = Class.forName("couk.basedating.datingpro.modules.friendlist.models.Friendlist");
			Method method = classModel.getDeclaredMethod("decline", int.class, GeneralResponseHandler.class);
			method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
				@Override
				public void onSuccess() {
					// update flags display friend block
					ProfileActivity.canFriendRequest = true;
					// After a decline a new request can be sent, so canFriendRequest is the only
					// flag left true.
					ProfileActivity.canFriendAccept = false;
					ProfileActivity.canFriendDecline = false;
					ProfileActivity.canFriendDelete = false;
					ProfileActivity.canRequestDelete = false;

					// hide accept friend request button in action bar
					mHolder.mFabAcceptFriend.setVisibility(View.GONE);
					// show add friend request button in action bar
					mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
					// hide block for display friendship request
					mHolder.mAcceptFriendBlock.setVisibility(View.GONE);

					// The add-friend button gets its handler here, because the bind step attaches
					// one only when canFriendRequest was already true and the user was not
					// blocked.
					mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putInt("user_id", mUser.getId());
							bundle.putString("user_name", mUser.getName());
							Base.getInstance().startModuleActivity("friendlist", "RequestActivity", bundle);
						}
					});

					// refresh options menu
					mActivity.invalidateOptionsMenu();
					// show message
					String message = LanguagePages.getInstance().get("friend_request_declined", mActivity.getString(R.string.friend_request_declined));
					mActivity.showMessage(message);
				}

				@Override
				public void onFailure(String[] errors) {
					mActivity.showMessages(errors);
				}
			});
		}
		catch (Exception ex) {
			Base.reportCrash(ex);
		}
	}

	/**
	 * Remove friend
	 *
	 * @return void
	 */
	public void deleteFriend() {
		// Invokes the model's delete method. On success every flag and button returns to the
		// not-friends state, where only sending a request is offered.
		try {
			Class<?> classModel = Class.forName("couk.basedating.datingpro.modules.friendlist.models.Friendlist");
			Method method = classModel.getDeclaredMethod("delete", int.class, GeneralResponseHandler.class);
			method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
				@Override
				public void onSuccess() {
					// update flags display friend block
					ProfileActivity.canFriendRequest = true;
					ProfileActivity.canFriendAccept = false;
					ProfileActivity.canFriendDecline = false;
					ProfileActivity.canFriendDelete = false;
					ProfileActivity.canRequestDelete = false;

					// hide button remove friend from action bar
					mHolder.mFabDeleteFriend.setVisibility(View.GONE);
					// hide accept friend request button in action bar
					mHolder.mFabAcceptFriend.setVisibility(View.GONE);
					// show add friend request button in action bar
					mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
					// hide block for display friendship request
					mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
					// hide delete request button from action bar
					mHolder.mFabDeleteRequest.setVisibility(View.GONE);

					mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putInt("user_id", mUser.getId());
							bundle.putString("user_name", mUser.getName());
							Base.getInstance().startModuleActivity("friendlist", "RequestActivity", bundle);
						}
					});

					mActivity.invalidateOptionsMenu();
					// show message
					String message = LanguagePages.getInstance().get("friend_request_deleted", mActivity.getString(R.string.friend_request_deleted));
					mActivity.showMessage(message);
				}

				@Override
				public void onFailure(String[] errors) {
					mActivity.showMessages(errors);
				}
			});
		}
		catch (Exception ex) {
			Base.reportCrash(ex);
		}
	}

	/**
	 * Cancel friendship request
	 *
	 * @return void
	 */
	public void deleteRequest() {
		try {
			Class<?> classModel = Class.forName("couk.basedating.datingpro.modules.friendlist.models.Friendlist");
			// Invokes the same delete method with the same user id as deleteFriend and ends in the
			// same flags and buttons; only the message key differs.
			Method method = classModel.getDeclaredMethod("delete", int.class, GeneralResponseHandler.class);
			method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
				@Override
				public void onSuccess() {
					// update flags display friend block
					ProfileActivity.canFriendRequest = true;
					ProfileActivity.canFriendAccept = false;
					ProfileActivity.canFriendDecline = false;
					ProfileActivity.canFriendDelete = false;
					ProfileActivity.canRequestDelete = false;

					// hide button remove friend from action bar
					mHolder.mFabDeleteFriend.setVisibility(View.GONE);
					// hide accept friend request button in action bar
					mHolder.mFabAcceptFriend.setVisibility(View.GONE);
					// show add friend request button in action bar
					mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
					// hide block for display friendship request
					mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
					// hide delete request button from action bar
					mHolder.mFabDeleteRequest.setVisibility(View.GONE);

					mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putInt("user_id", mUser.getId());
							bundle.putString("user_name", mUser.getName());
							Base.getInstance().startModuleActivity("friendlist", "RequestActivity", bundle);
						}
					});

					mActivity.invalidateOptionsMenu();
					// show message
					String message = LanguagePages.getInstance().get("friend_request_canceled", mActivity.getString(R.string.friend_request_canceled));
					mActivity.showMessage(message);
				}

				@Override
				public void onFailure(String[] errors) {
					mActivity.showMessages(errors);
				}
			});
		}
		catch (Exception ex) {
			Base.reportCrash(ex);
		}
	}

	/**
	 * @see RecyclerView.Adapter#getItemCount()
	 */
	@Override
	public int getItemCount() {
		// In view mode the rows are the header, slider, flattened entries and bottom button. For
		// example, 2 sections of 3 fields give 8 entries and 11 rows. In edit mode setData also
		// adds an edit entry per section, giving 10 entries, and the edit and upload rows bring
		// the total to 15.
		int count = 0;

		if (mUser != null) {
			if (!mEdit) {
				count = mFieldEditor.size() + 3;
			} else {
				count = mFieldEditor.size() + 5;
			}
		}

		return count;
	}

	/**
	 * @see RecyclerView.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		// Mirrors onBindViewHolder's position mapping step for step. If the two differ, a row gets
		// a holder of another kind, and the header's cast there sits outside any try block.
		int viewType = TYPE_MSG_BUTTON;

		// offset
		if (!mEdit && position > 0) {
			++position;
		}
		if (!mEdit && position > 2) {
			++position;
		}

		if (position == 0) {
			viewType = TYPE_GENERAL;
		} else if (position == 1) {
			viewType = TYPE_EDIT;
		} else if (position == 2) {
			viewType = TYPE_MEDIA;
		} else if (position == 3) {
			viewType = TYPE_EDIT;
		} else {
			// offset
			position -= 4;

			// Positions past the last entry, that is the final row, keep TYPE_MSG_BUTTON, the
			// starting value.
			if (position >= 0 && position < mFieldEditor.size()) {
				Object o = mFieldEditor.get(position);
				if (o instanceof Section) {
					viewType = TYPE_SECTION;
				} else if (o instanceof BaseField) {
					viewType = TYPE_FIELD;
				} else {
					// Edit entries are Section[] arrays, which are neither Section nor BaseField.
					viewType = TYPE_EDIT;
				}
			}
		}

		return viewType;
	}

	/**
	 * Set data for adapter display
	 * 
	 * @param user user profile
	 * 
	 * @param sections sections with fields for display
	 */
	public void setData(User user, Section[] sections) {
		mUser = user;
		// Observing the user lets any change it reports rebind the list through update. A null
		// user would fail here, so emptying the adapter goes through clearData instead.
		mUser.addObserver(this);

		// Edit mode is on exactly when the shown profile's id equals the id of the signed-in user
		// loaded from AuthUser.
		mEdit = (AuthUser.getInstance().load().getId() == mUser.getId());

		// The list is rebuilt from scratch. Each section is followed by its fields in order and,
		// in edit mode, by a one-element Section[] that becomes that section's edit button.
		mFieldEditor.clear();

		for (Section section : sections) {
			mFieldEditor.add(section);
			Collections.addAll(mFieldEditor, section.getFields());

			if (mEdit) {
				Section[] edit = {section};
				mFieldEditor.add(edit);
			}
		}

		// Rebinds every row, since the count, the edit flag and the entry kinds may all have
		// changed.
		notifyDataSetChanged();
	}

	/**
	 * @param listener listener for action clicked to section
	 * 
	 * @see OnSectionClickListener
	 */ 
	public void setOnSectionClickListener(OnSectionClickListener listener) {
		mOnSectionClickListener = listener;
	}

	@Override
	public void update(Observable o, Object arg) {
		// Called by the user and by every slider this adapter observes; the whole list is rebound
		// whatever the argument.
		notifyDataSetChanged();
	}

	/**
	 * Clear all data
	 * 
	 * @return void
	 */
	public void clearData() {
		// getItemCount reports zero from now on; no change notification is sent by this method.
		mUser = null;
		mFieldEditor.clear();
	}

	/**
	 * Not static, so activateUser can read and update the adapter's mUser after activation
	 * succeeds.
	 */
	public class UserViewHolder extends ViewHolder {

		/**
		* Name of the user profile of displaying
		*/
		private TextView mUserName;

		/**
		* Age user
		*/
		private TextView mUserAge;

		/**
		* Label for looking for
		*/
		private TextView lbLookingFor;

		/**
		* Looking for user gender and age range
		*/
		private TextView mLookingFor;

		/**
		* Status user - offline\online
		*/
		private ImageView mUserStatus;

		/**
		* Location user(address)
		*/
		private TextView mUserLocation;

		/**
		* User logo
		*/
		private ImageView mUserLogo;

		/**
		 * Moderation notice container and its text, shown on the owner's card while the logo
		 * awaits moderation.
		 */
		private LinearLayout mLogoOnModeration;
		private TextView mTvLogoOnModeration;

		/**
		* Container floating buttons
		*/
		private LinearLayout mFabContainer;

		/**
		* Button start dialog
		*/
		private ImageView mFabMessage;

		/**
		* A button to send a friend request
		*/
		private ImageView mFabAddFriend;

		/**
		* Button to accept a friend request
		*/
		private ImageView mFabAcceptFriend;

		/**
		* Button to remove an existing friend
		*/
		private ImageView mFabDeleteFriend;

		/**
		* Button Remove friend request when logged as an existing user who has sent the request to add to friends
		*/
		private ImageView mFabDeleteRequest;

		/**
		 * The owner's activation button. Its click handler below checks the signed-in user's
		 * profile before trying to activate it.
		 */
		private Button mActivate;
		/**
		* Displays a dialog message about the granting of friendship
		*/
		private FrameLayout mAcceptFriendBlock;

		/**
		* Button in block for friendship request accepted
		*/
		private Button mAcceptFriend;
		/**
	   	* Button in block for friendship request declined
	   	*/
		private Button mDeclineFriend;

		/**
		* Text request in block for friendship request
		*/
		private TextView mAcceptFriendMessage;

		/**
		 * Root of the card, given full width and wrap-content height on each bind.
		 */
		private LinearLayout mLayout;
		
		UserViewHolder(View itemView) {
			super(itemView);
			mUserName = (TextView)itemView.findViewById(R.id.user_name);
			mUserAge = (TextView)itemView.findViewById(R.id.user_age);

			lbLookingFor = (TextView)itemView.findViewById(R.id.lbLookingFor);
			mLookingFor = (TextView)itemView.findViewById(R.id.looking_for);

			mUserStatus = (ImageView)itemView.findViewById(R.id.user_status);
			mUserLocation = (TextView)itemView.findViewById(R.id.user_location);

			// init user logo
			mUserLogo = (ImageView)itemView.findViewById(R.id.user_logo);

			// block moderation logo user
			mLogoOnModeration = (LinearLayout)itemView.findViewById(R.id.logo_moderation_container);
			// text message logo moderation user logo
			mTvLogoOnModeration = (TextView)itemView.findViewById(R.id.tvLogoOnModeration);

			// Floating buttons container
			mFabContainer = (LinearLayout)itemView.findViewById(R.id.fabContainer);
			// button to create chat
			mFabMessage = (ImageView)itemView.findViewById(R.id.fabMessage);
			// button to create request friend
			mFabAddFriend = (ImageView)itemView.findViewById(R.id.fabAddFriend);
			// button to accept request friend
			mFabAcceptFriend = (ImageView)itemView.findViewById(R.id.fabAcceptFriend);
			// button to delete friend
			mFabDeleteFriend = (ImageView)itemView.findViewById(R.id.fabDeleteFriend);
			// button for delete request
			mFabDeleteRequest = (ImageView)itemView.findViewById(R.id.fabDeleteRequest);

			mActivate = (Button)itemView.findViewById(R.id.activate_user);

			// container for block friend request
			mAcceptFriendBlock = (FrameLayout)itemView.findViewById(R.id.acceptFriendDialogContainer);
			// button in block for friendship request accepted
			mAcceptFriend = (Button)itemView.findViewById(R.id.btnAccept);
			// button in block for friendship request declined
			mDeclineFriend = (Button)itemView.findViewById(R.id.btnCancel);
			// text request in block for friendship request
			mAcceptFriendMessage = (TextView)itemView.findViewById(R.id.messageText);

			mLayout = (LinearLayout)itemView.findViewById(R.id.profile_card_layout);

			mActivate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = v.getContext();

					// Uses the context directly when it is a MyProfileActivity; otherwise it
					// unwraps one ContextWrapper level. Any other context fails the cast.
					final MyProfileActivity activity = ((context instanceof MyProfileActivity) ? (MyProfileActivity)context : (MyProfileActivity)((ContextWrapper)context).getBaseContext());
					// The checks read the signed-in user from AuthUser, not the profile shown on
					// the card.
					final User user = AuthUser.getInstance();
					final ArrayList<String> errors = new ArrayList<>();
					final ArrayList<String> fieldsNames = new ArrayList<>();

					// Each failed check adds a localized error and the name of the field to fix. A
					// missing region and a missing country both map to "location", which is added
					// only once.
					if(user.getRegionId() == 0) {
						errors.add(LanguagePages.getInstance().get("error_region_empty", activity.getString(R.string.error_region_empty)));
						fieldsNames.add("location");
					}
					if(user.getCountryCode().isEmpty()) {
						errors.add(LanguagePages.getInstance().get("error_country_empty", activity.getString(R.string.error_country_empty)));
						if(!fieldsNames.contains("location"))
							fieldsNames.add("location");
					}
					if(user.getNickname().isEmpty()) {
						errors.add(LanguagePages.getInstance().get("error_nickname_empty", activity.getString(R.string.error_nickname_empty)));
						fieldsNames.add("nickname");
					}
					if(!user.getIsLogo()) {
						errors.add(LanguagePages.getInstance().get("error_logo_empty", activity.getString(R.string.error_logo_empty)));
						fieldsNames.add("logo");
					}
					if(user.getUserType().getCode().isEmpty()) {
						errors.add(LanguagePages.getInstance().get("error_usertype_empty", activity.getString(R.string.error_usertype_empty)));
						fieldsNames.add("user_type");
					}
					// With the logo on moderation and nothing else missing, the server decides.
					// Its data.fields may arrive as a list or a map: an empty one leads to
					// activation, and a non-empty one shows the moderation notice.
					if(user.getIsLogoOnModeration() && fieldsNames.isEmpty()) {
						RequestParams params = new RequestParams();
						ApiClient.getInstance().post("users/checkAvailableUserActivation", params, new ApiResponseHandler() {
							@Override
							public void onSuccess(Map<String, Object> response) {
								Map<String, Object> data = (Map<String, Object>)response.get("data");
								if(data.containsKey("fields") && data.get("fields") instanceof ArrayList) {
									ArrayList<String> missingFields = (ArrayList<String>) data.get("fields");

									if(missingFields.isEmpty()) {
										activateUser(activity);
									} else {
										activity.showMessage(LanguagePages.getInstance().get("text_logo_on_moderation", activity.getString(R.string.text_logo_on_moderation)));
									}
									return;
								}
								else if (data.containsKey("fields") && data.get("fields") instanceof Map<?, ?>){
									Map<String, String> fields = (Map<String, String>) data.get("fields");
									if(fields.isEmpty()) {
										activateUser(activity);
									} else {
										activity.showMessage(LanguagePages.getInstance().get("text_logo_on_moderation", activity.getString(R.string.text_logo_on_moderation)));
									}
									return;
								}
								// Any other response shape, such as a missing fields key, shows a
								// plain "Error" message.
								activity.showMessage("Error");
							}

							@Override
							public void onFailure(Map<String, Object> data) {
								// A failed check request also shows "Error" and does not try to
								// activate.
								activity.showMessage("Error");
							}
						});
					} else if(errors.size() > 0) {
						// Every error also records a field name, so this branch runs whenever any
						// check failed. It shows the errors, then a dialog with one option for
						// each field to fix.
						activity.showMessages(errors.toArray(new String[0]));

						Dialog dialog = new Dialog(activity);
						dialog.setTitle(LanguagePages.getInstance().get("text_fill_fields", activity.getString(R.string.text_fill_fields)));
						for (String field: fieldsNames) {
							DialogOption option = null;
							// The location option opens the edit screen with focus_on set to
							// "location"; the nickname and user type options open it with no
							// bundle.
							if(field.equals("location")) {
								option = new DialogOption() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Bundle bundle = new Bundle();
										bundle.putString("focus_on", "location");
										Base.getInstance().startModuleActivity("users", "EditActivity", bundle);
									}
								};
								option.setText(LanguagePages.getInstance().get("field_location", activity.getString(R.string.field_location)));
							} else if(field.equals("nickname")) {
								option = new DialogOption() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Base.getInstance().startModuleActivity("users", "EditActivity");
									}
								};
								option.setText(LanguagePages.getInstance().get("field_nickname", activity.getString(R.string.field_name)));
							} else if(field.equals("user_type")) {
								option = new DialogOption() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Base.getInstance().startModuleActivity("users", "EditActivity");
									}
								};
								option.setText("User type");
							} else if(field.equals("logo")) {
								// The logo option goes through the same camera and storage
								// permission step as the header's logo tap before opening the
								// avatar dialog.
								option = new DialogOption() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											if (ContextCompat.checkSelfPermission(activity,
													Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
													ContextCompat.checkSelfPermission(activity,
															Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
											{
												ArrayList<String> arPermissions = new ArrayList<>();

												if (ContextCompat.checkSelfPermission(activity,
														Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
												{
													arPermissions.add(Manifest.permission.CAMERA);
												}

												if (ContextCompat.checkSelfPermission(activity,
														Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
												{
													arPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
												}

												activity.getPermissions(arPermissions, new Runnable() {
													@Override
													public void run() {
														activity.changeAvatarDialog();
													}
												});

												return;
											}
										}

										activity.changeAvatarDialog();
									}
								};
								option.setText(LanguagePages.getInstance().get("field_logo", activity.getString(R.string.field_logo)));
							}
							// Each of the four recorded names produces an option, so every field
							// that failed appears in the dialog.
							if(option != null)
								dialog.addOption(option);
						}
						dialog.show();
					} else {
						// All checks passed and the logo is not on moderation, so activation is
						// tried at once.
						activateUser(activity);
					}
				}
			});
		}

		@Override
		protected void finalize() throws Throwable {
			// Drops the logo drawable when the holder is finalized, which happens only when the
			// garbage collector reclaims it, at no fixed time.
			mUserLogo.setImageDrawable(null);

			super.finalize();
		}

		/**
		 * First asks whether activation in search is available. If it is, posts
		 * users/isActiveService with gid user_activate_in_search; if not, opens the payment screen
		 * for that service. Progress is shown at the start and hidden again on every success and
		 * failure path.
		 */
		private void activateUser(final MyProfileActivity activity) {
			activity.showProgress(true);
			UsersApiClient.getInstance().availableUserActivateInSearch(new UsersResponseHandler() {
				@Override
				public void onSuccess(boolean is_available) {
					if (is_available) {
						RequestParams params = new RequestParams();
						params.put("gid", "user_activate_in_search");
						ApiClient.getInstance().post("users/isActiveService", params, new ApiResponseHandler() {
							@Override
							public void onSuccess(Map<String, Object> data) {
								// A successful post hides the activate button and the moderation
								// block on this card.
								mActivate.setVisibility(View.GONE);

								mLogoOnModeration.setVisibility(View.GONE);

								activity.showProgress(false);

								// Keeps the cached signed-in user and the shown profile in step,
								// so the button stays hidden when the card is rebound.
								AuthUser.getInstance().setActivity(true);
								mUser.setActivity(true);

								String textUserActivated = LanguagePages.getInstance().get("text_user_activated", activity.getString(R.string.success_user_activated));

								activity.showMessage(textUserActivated);
							}

							@Override
							public void onFailure(Map<String, Object> data) {
								// A failed service call only hides the progress; no message is
								// shown.
								activity.showProgress(false);
							}
						});
					} else {
						// Activation is not available yet, so the payment screen is opened with
						// the service gid; activation is not retried here.
						activity.showProgress(false);
						Bundle bundle = new Bundle();
						bundle.putString("service_gid", "user_activate_in_search");
						Base.getInstance().startModuleActivity("services", "PaymentActivity", bundle);
					}
				}

				@Override
				public void onFailure(String[] errors) {
					// A failed availability check hides the progress and shows the returned
					// errors.
					activity.showProgress(false);
					activity.showMessages(errors);
				}
			});
		}
	}

	/**
	 * Holder for a section header row; onBindViewHolder hides its title for a section with no
	 * fields outside edit mode.
	 */
	public static class SectionViewHolder extends ViewHolder {
		/**
		 * Name section with fields
		 */
		TextView mName;
		LinearLayout mLayout;
		
		SectionViewHolder(View itemView) {
			super(itemView);
			mName = (TextView)itemView.findViewById(R.id.text_section);
			mLayout = (LinearLayout)itemView.findViewById(R.id.profile_section_layout);
		}
	}
	
	/**
	 * Holder for one field row, showing the field's name and its value as a string.
	 */
	public static class FieldViewHolder extends ViewHolder {
		TextView mName;
		TextView mValue;
		LinearLayout mLayout;
		
		FieldViewHolder(View itemView) {
			super(itemView);
			mName = (TextView)itemView.findViewById(R.id.tv_name);
			mValue = (TextView)itemView.findViewById(R.id.tv_value);
			mLayout = (LinearLayout)itemView.findViewById(R.id.profile_field_layout);
		}
	}
    
    /**
     * Shared by the whole-profile edit button, the upload button and the per-section edit buttons;
     * each bind sets its text and click handler.
     */
    public static class EditViewHolder extends ViewHolder {
        Button mEdit;
		LinearLayout mLayout;
        
		EditViewHolder(View itemView) {
			super(itemView);
			mEdit = (Button)itemView.findViewById(R.id.bt_edit);
			mLayout = (LinearLayout)itemView.findViewById(R.id.profile_edit_layout);
        }
    }

	
	/**
	 * Holds the photo slider so the adapter can observe it and read its item count when deciding
	 * whether to show the photos title.
	 */
	public static class MediaViewHolder extends ViewHolder {
		private Slider mSlider;
		private TextView mPhotos;

		private LinearLayout mLayout;

		MediaViewHolder(User user, View itemView) {
			super(itemView);
            
			ViewStub stub = (ViewStub)itemView.findViewById(R.id.slider_stub);
			// The slider is requested from Base for the user's id and name and is handed the
			// slider_stub ViewStub from this row.
			mSlider = Base.getInstance().getMediaSlider(user.getId(), user.getName(), stub);
			mPhotos = (TextView)itemView.findViewById(R.id.text_photos);

			mLayout = (LinearLayout)itemView.findViewById(R.id.profile_slider_layout);
		}
	}

	/**
	 * Holder for the final row's send-message button, which is hidden for the owner and while
	 * youBlocked is set.
	 */
	public static class BottomViewHolder extends ViewHolder {
		Button mSendMsgBtn;
		LinearLayout mLayout;

		BottomViewHolder(View itemView) {
			super(itemView);
			mSendMsgBtn = (Button)itemView.findViewById(R.id.send_msg_btn);
			mLayout = (LinearLayout)itemView.findViewById(R.id.profile_submit_layout);
		}
	}

	/**
	 * Common base class, so the adapter is typed to one holder class while onCreateViewHolder
	 * returns any of its six subclasses.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View itemView) {
			super(itemView);
		}
	}
}
