package app.storage;

import app.storage.options.PageOptions;
import app.storage.options.SortDirection;
import app.storage.options.SortField;

import com.adobe.creativesdk.foundation.storage.d_2;

import java.net.URI;

/**
 * Directory listing that loads its contents in pages.
 */
public class StorageItem extends d_2 {

        /**
         * Initialize this Directory
         *
         * @param pageOptions PageOptions that controls how the pages will be loaded
         * @param cache second page options argument passed to the superclass
         */
        public StorageItem(PageOptions pageOptions, PageOptions cache) {
                // Both option arguments go unchanged to the superclass, which decides how they are
                // used.
                super(pageOptions, cache);
        }

        /**
         * Initialize this Directory
         *
         * @param pageOptions PageOptions that controls how the pages will be loaded
         * @param sortField field to sort by
         * @param sortDirection {@link SortDirection}
         * @param initialUrl URL or page to load
         */
        public StorageItem(PageOptions pageOptions, SortField sortField, SortDirection sortDirection, URI initialUrl) {
                // Sort order and the starting URL are fixed when the listing is built.
                super(pageOptions,sortField,sortDirection,initialUrl);
        }

}
