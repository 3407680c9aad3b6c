package com.syvavex.base.model;

import java.util.List;

/**
 * Backing source of a chat screen: versioned player and message lists, a title and the table id
 * (-1 for the hall).
 */
public interface ChatDataSource {
	/**
	 * A changed version tells a chat screen to read that list again.
	 */
	int getPlayersListVersion();
	List<Player> getPlayersList();
	int getMessagesListVersion();
	List<ChatLine> getMessages();
	String getChatTitle();
	int getChatTableId();
}
