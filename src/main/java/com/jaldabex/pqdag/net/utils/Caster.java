/*
 * Narrows an object of unknown type, such as one read from a peer, to a command by testing it
 * against a fixed list of command classes. It returns the same reference, now typed as a command,
 * or null when none of the classes match.
 */
package com.jaldabex.pqdag.net.utils;

import com.jaldabex.pqdag.net.commands.BroadcastInitCmd;
import com.jaldabex.pqdag.net.commands.Commande;
import com.jaldabex.pqdag.net.commands.DecodeCstCmd;
import com.jaldabex.pqdag.net.commands.FlowsCmd;
import com.jaldabex.pqdag.net.commands.IdGetCmd;
import com.jaldabex.pqdag.net.commands.IdSetCmd;
import com.jaldabex.pqdag.net.commands.QueryAddCmd;
import com.jaldabex.pqdag.net.commands.SegAddCmd;
import com.jaldabex.pqdag.net.commands.SegmentsSetCmd;
import com.jaldabex.pqdag.net.commands.SetDecodeCstCmd;
import com.jaldabex.pqdag.net.commands.StartReceivingCmd;
import com.jaldabex.pqdag.net.commands.StartSendingCmd;
import com.jaldabex.pqdag.net.commands.StatGetCmd;
import com.jaldabex.pqdag.net.commands.SuperStepStartCmd;

public class Caster {
	
	/**
	 * Each of the thirteen branches tests one class and returns the object itself. A null argument
	 * fails every instanceof test, so it ends at the final return.
	 */
	public static Commande<? extends Object> cast(Object obj) {
        if (obj instanceof IdGetCmd) {
			return (IdGetCmd) obj;
		}else if (obj instanceof IdSetCmd) {
			return (IdSetCmd) obj;
		} else if (obj instanceof SegmentsSetCmd) {
			return (SegmentsSetCmd) obj;
		} else if (obj instanceof StatGetCmd) {
			return (StatGetCmd) obj;
		} else if (obj instanceof SegAddCmd) {
			return (SegAddCmd) obj;
		} else if (obj instanceof QueryAddCmd) {
			return (QueryAddCmd) obj;
		}else if (obj instanceof BroadcastInitCmd) {
			return (BroadcastInitCmd) obj;
		}
		else if (obj instanceof SuperStepStartCmd) {
			return (SuperStepStartCmd) obj;
		}
		else if (obj instanceof FlowsCmd) {
			return (FlowsCmd) obj;
		}
		else if (obj instanceof StartReceivingCmd) {
			return (StartReceivingCmd) obj;
		}
		else if (obj instanceof StartSendingCmd) {
			return (StartSendingCmd) obj;
		}else if (obj instanceof DecodeCstCmd) {
			return (DecodeCstCmd) obj;
		}else if(obj instanceof SetDecodeCstCmd) {
			return (SetDecodeCstCmd) obj;
		}
		
		// Reached for null or for an object of an unlisted class, so null means the object was not
		// recognised as a command.
		return null;
	}

}
