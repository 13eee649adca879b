/*
 * Gives public access to MultiPartEmail's protected MIME container, so callers can add body parts
 * directly.
 */
package bof.scheduletask.component;

import javax.mail.internet.MimeMultipart;

import org.apache.commons.mail.MultiPartEmail;

public class BOFMultiPartEmail extends MultiPartEmail {

	public MimeMultipart getBofContainer(){
		return getContainer();
	}

}
