/*
 * Holds an email's sender, recipient, subject and HTML body as one row, with the table wired to
 * LtgServerEmailHandler for its server traffic.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerEmailHandler;

import java.util.Arrays;
import java.util.List;

public class Email extends DbElement {

    public static final EmailTable table = new EmailTable();
    public static final DbParcelable<Email> CREATOR = new DbParcelable<>( Email.class );
    public static final Email properties = table.getElement();

    public DbString from_email = new DbString( "from_email", null );
    public DbString to_email = new DbString( "to_email", null );
    public DbString subject = new DbString( "subject", null );
    public DbString html = new DbString( "html", null );

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList( from_email, to_email, subject, html );
    }

    public static class EmailTable extends DbTable<Email> {

        public EmailTable() {
            super( Email.class );
            // Every Email row reaches the server through this handler rather than the generic one.
            setServerHandler( new LtgServerEmailHandler( this ) );
        }
    }
}
