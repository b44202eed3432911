/*
 * Holds small shared lookup records, each a title with an integer type, which flashcards link to
 * for their connotation, groups and part of speech.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class VocabularyGeneralData extends DbElement {
    public static final VocabularyGeneralDataTable table = new VocabularyGeneralDataTable();
    public static final DbParcelable<VocabularyGeneralData> CREATOR = new DbParcelable<>(VocabularyGeneralData.class);
    public static final VocabularyGeneralData properties = VocabularyGeneralData.table.getElement();

    /**
     * Lists the three kinds a record can be. The type field is a plain integer, and this class
     * does not convert between the two.
     */
    public enum DataType {
        GROUP,
        PART_OF_SPEECH,
        CONNOTATION
    }

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    public DbInteger type = new DbInteger("type", null);
    public DbString title = new DbString("title", null);

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(resource_uri, type, title);
    }

    public static class VocabularyGeneralDataTable extends DbTable<VocabularyGeneralData> {
        public VocabularyGeneralDataTable() {
            super(VocabularyGeneralData.class);
            setServerHandler(new LtgServerHandler(this));
        }
    }
}
