/*
 * Read-only view shared by Friend and Request, so code can handle accepted friends and pending
 * requests alike.
 */
package couk.basedating.datingpro.modules.friendlist.models;

import couk.basedating.datingpro.modules.users.models.User;

import java.util.Date;

public interface IFriend {
	int getId();
	Date getDateCreated();
	Date getDateModified();
	String getComment();
	boolean getStatus();
	boolean getNotified();
	User getUser();
}
