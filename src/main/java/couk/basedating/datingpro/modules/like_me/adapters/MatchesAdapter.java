/*
 * Backs the matches RecyclerView with a growing list of users plus one trailing footer row.
 * updateData appends users and stores the server's total count. Positions before the end bind as
 * profile cards. The last position is the footer, whose more button shows only while the total
 * exceeds the users loaded, and a click on it calls nextPage on the hosting MatchesActivity. The
 * adapter observes every User it adds and redraws the whole list when one of them notifies.
 */
package couk.basedating.datingpro.modules.like_me.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.like_me.MatchesActivity;
import couk.basedating.datingpro.modules.like_me.R;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MatchesAdapter extends RecyclerView.Adapter<MatchesAdapter.ViewHolder> implements Observer {
	  private final int TYPE_CARD = 0;  
	  private final int TYPE_FOOTER = 1;
	  /**
	   * The list accumulates across pages, and its size defines both the card positions and the
	   * footer position.
	   */
	  private ArrayList<User> mUsers = new ArrayList<User>();
	  /**
	   * Holds the total reported by the server, not the number loaded; it is overwritten on each
	   * updateData.
	   */
	  private int count = 0;
	  	  
	  public MatchesAdapter() {
		  // Starts with no users and a total of 0, so only the footer exists and its button is
		  // hidden.
		  updateData(new User[]{}, 0);
	  }
		
	  public static class ViewHolder extends RecyclerView.ViewHolder {
	    ViewHolder(View itemView)
	    {
	      super(itemView);
	    }  
	  }
	  
	  public static class CardViewHolder extends ViewHolder {	
		    private LinearLayout mCard;
		    private ImageView mLogo;
		    private TextView mName;
		    private TextView mAge;
		    private TextView mLocation;
		    private LinearLayout mLayout;
		    private TextView mSeparator;
		    private int mUserId;

	    CardViewHolder(View itemView)
	    {	
	      super(itemView);
	      // Get the widgets reference from XML layout
	      mCard = (LinearLayout) itemView.findViewById(R.id.user);
	      mLogo = (ImageView) itemView.findViewById(R.id.logo);
	      mName = (TextView) itemView.findViewById(R.id.name);
	      mAge = (TextView) itemView.findViewById(R.id.age);
	      mLocation = (TextView) itemView.findViewById(R.id.location);
	      mSeparator = (TextView) itemView.findViewById(R.id.separator);
	      mCard.setOnClickListener(new View.OnClickListener() {
	  		public void onClick(View view) {
	  			// The card's click uses mUserId, which is set at bind time, so a recycled holder
	  			// opens the user it currently shows.
	  			showProfile(itemView);
	  		}
	  	  });
	      mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
	    }
	     
	    public void showProfile(View view){
			Bundle args = new Bundle();
			// The profile screen receives the user id under the key "id".
			args.putInt("id", this.mUserId);
			Base.getInstance().startModuleActivity("users", "ProfileActivity", args);
		}
	    
	    @Override
	    protected void finalize() throws Throwable {
	      mLogo.setImageDrawable(null);
	      super.finalize();
	    }
	  }
	  
	  public static class MoreViewHolder extends ViewHolder {
		    private Button mButton;
		    private LinearLayout mLayout;
		    
		    MoreViewHolder(View itemView)
		    {
		      super(itemView);
		      // Get the widgets reference from XML layout
		      mButton = (Button) itemView.findViewById(R.id.btMore);
		      mButton.setVisibility(View.GONE);
		      // The click casts the button's context to MatchesActivity, so this footer works only
		      // inside that activity.
		      mButton.setOnClickListener(new View.OnClickListener() {
			  		public void onClick(View view) {
			  			((MatchesActivity) view.getContext()).nextPage();
			  		}
			  	  });
		      mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
		    }
		  }
	  

	  @Override
	  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	  {
		  // getItemViewType returns TYPE_FOOTER only for the last position, so exactly one
		  // MoreViewHolder is inflated for it.
		  if(viewType == TYPE_FOOTER){
			  LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			  View moreView = inflater.inflate(R.layout.matches_more, parent, false);
			  return new MoreViewHolder(moreView);
		  } else {
			  LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			  View cardView = inflater.inflate(R.layout.matches_card, parent, false);
			  return new CardViewHolder(cardView);
		  }
	  }

	  @Override
	  public void onBindViewHolder(ViewHolder holder, int position)
	  {	
		  // For the footer, the button is shown only while more remain. For example, a total of 25
		  // with 10 loaded shows it, and 25 of 25 hides it.
		  if(isFooter(position)){
			  MoreViewHolder moreViewHolder = (MoreViewHolder)holder;
			  // Handle more
			  if(this.count>mUsers.size()) moreViewHolder.mButton.setVisibility(View.VISIBLE);
			  else moreViewHolder.mButton.setVisibility(View.GONE);
			  moreViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			  return;
		  }
		  // Handle user card
		  CardViewHolder cardViewHolder = (CardViewHolder)holder;
		  Context context = Base.getInstance().getApplicationContext();
	      // The position is below mUsers.size() here, because the footer position returned early.
	      User user = mUsers.get(position);
	      cardViewHolder.mUserId = user.getId();
	      cardViewHolder.mName.setText(user.getName());
	      cardViewHolder.mAge.setText(user.getAge()+" "+LanguagePages.getInstance().get("y_o", context.getString(R.string.text_years)));
	      cardViewHolder.mLocation.setText(user.getLocation());
	      // The "big" icon is scaled to 100 by 100. When it is null, mLogo keeps whatever it
	      // showed before. The separator is then hidden only under the last card, for example at
	      // position 2 of 3 users.
	      Bitmap logo = user.getIcon().get("big");
	      if(logo!=null) cardViewHolder.mLogo.setImageBitmap(Bitmap.createScaledBitmap(logo, 100, 100, true));
	      // Handle separator line
	      if(position==(mUsers.size()-1)) cardViewHolder.mSeparator.setVisibility(View.GONE);
		  else cardViewHolder.mSeparator.setVisibility(View.VISIBLE);
	      cardViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	  }

	  @Override
	  public int getItemCount() {
	    // One extra row is added for the footer, so an empty list still has one item.
	    return mUsers.size()+1;
	  }
	  
	  @Override
	  public int getItemViewType(int position) {
		  // For example, with 3 users, positions 0 to 2 are cards and position 3 is the footer.
		  if (position == mUsers.size()) return TYPE_FOOTER;
	      else return TYPE_CARD;
	  }
	  
	  /**
	   * Appends to the existing users rather than replacing them, without checking for duplicates.
	   * It registers this adapter as an observer of each new user, and notifyDataSetChanged then
	   * rebinds every row, including the footer's button state.
	   */
	  public void updateData(User[] users, int allcount) {
		  this.count = allcount;
		  for(User user: users){
			 user.addObserver(this);
			 mUsers.add(user);
		  }
		  notifyDataSetChanged();
	  }

	public void update(Observable observable, Object data) {
		// Any change signalled by an observed user redraws the whole list.
		notifyDataSetChanged();
	}
	
	public boolean isFooter(int position){
		return position == mUsers.size();
	}
	
	public void clearData(){
		// Empties the user list without notifying the view or resetting count.
		mUsers.clear();
	}

}
