/*
 * Stores an audit row for a points event, holding the event reference, a token, the event uuid, a
 * device uuid and a client creation date, synced through LtgServerPointsHandler. The event
 * constructor stamps the creation date with Util.getUtcDate(). The no-argument constructor leaves
 * every field at its initial value.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.serverhandlers.LtgServerPointsHandler;
import com.EvmeVan.util.Util;

import java.util.Arrays;
import java.util.List;

public class PointsAudit extends DbElement {


    public static final DbParcelable<PointsAudit> CREATOR = new DbParcelable<>( PointsAudit.class );
    /**
     * table must come before properties, which reads it during static initialization; CREATOR does
     * not depend on either.
     */
    public static final PointsAuditTable table = new PointsAuditTable();
    public static final PointsAudit properties = table.getElement();

    @DbCascadeDelete
    public DbElementProperty<PointsEvent> event = new DbElementProperty<>( PointsEvent.table, "event" );
    /**
     * The only column here carrying a DbVersion annotation.
     */
    @DbVersion( version = 7033 )
    public DbString client_creation_date = new DbString( "client_creation_date", null );
    public DbString token = new DbString( "token", null );
    public DbString event_uuid = new DbString( "event_uuid", null );
    public DbString device_uuid = new DbString( "device_uuid", null );

    public PointsAudit() {

    }

    public PointsAudit( final PointsEvent event ) {
        this.event.setElement( event );
        // The date is taken when the audit object is constructed.
        this.client_creation_date.set( Util.getUtcDate() );
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList( client_creation_date, event, token, event_uuid, device_uuid );
    }

    public static class PointsAuditTable extends DbTable<PointsAudit> {

        public PointsAuditTable() {
            super( PointsAudit.class );
            setServerHandler( new LtgServerPointsHandler( this ) );
        }
    }

}
