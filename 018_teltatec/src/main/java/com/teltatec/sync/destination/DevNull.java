/*
 * Implements a sync destination that discards every change. The create, modify and delete bodies
 * are empty, so nothing is written anywhere. fetchEntry answers each lookup by handing back the
 * caller's own mapped entry in a new one-element list. No state is kept between calls, and the
 * calls need no order.
 */
package com.teltatec.sync.destination;

import com.unboundid.directory.sdk.sync.api.SyncDestination;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;

import java.util.ArrayList;
import java.util.List;

/**
 * A sync destination that, by this implementation is pretty much a null op.
 * This sync destination is as fast as it gets and is useful in testing sync
 * performance.
 *
 */
public class DevNull extends SyncDestination
{
     /**
      * {@inheritDoc}
      */
     public String getExtensionName() {
          return "DevNull Sync Destination";
     }

     /**
      * {@inheritDoc}
      */
     public String[] getExtensionDescription() {
          // Single-element array; the adjacent literals are joined into one description string at
          // compile time.
          return new String[] {
               "A sync destination that is as fast as it gets. " +
               "Use this sync destination if you need to test performance " +
               "of a sync pipe, a sync instance or a sync source that you " +
               "suspect is a bottleneck in adeployment. This sync " +
               "destination is stripped of almost all processing so as to " +
               "be a less likely contention point in a test."
          };
     }

     /**
      * {@inheritDoc}
      */
     public String getCurrentEndpointURL() {
          // No real endpoint is contacted, so a fixed path-like string is reported instead.
          return "/dev/null";
     }

     /**
      * {@inheritDoc}
      */
     public void createEntry( Entry entryToCreate,
                              SyncOperation syncOperation ) {}

     /**
      * {@inheritDoc}
      */
     public void modifyEntry( Entry entryToModify,
                              List<Modification> modsToApply,
                              SyncOperation syncOperation ) {}

     /**
      * {@inheritDoc}
      */
     public void deleteEntry( Entry entryToDelete,
                              SyncOperation syncOperation ) {}

     /**
      * {@inheritDoc}
      */
     public List<Entry> fetchEntry( Entry destEntryMappedFromSrc,
                                    SyncOperation syncOperation ) {
          // Capacity one, since exactly one entry is ever added.
          List<Entry> result = new ArrayList<Entry>(1);
          // No lookup happens; the same entry reference passed in is echoed back, so a null
          // argument yields a one-element list holding null.
          result.add( destEntryMappedFromSrc );
          return result;
     }
}
