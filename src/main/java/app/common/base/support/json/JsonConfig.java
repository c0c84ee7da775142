package app.common.base.support.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.LongSerializationPolicy;

import f.f.e.j_2;
import f.f.e.z.n_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class JsonConfig {
    public static final j_2 GSON;

    static {
        n_2 excluder = n_2.c;
        LongSerializationPolicy longPolicy = LongSerializationPolicy.DEFAULT;
        FieldNamingPolicy namingPolicy = FieldNamingPolicy.IDENTITY;
        HashMap instanceCreators = new HashMap();
        List factories = new ArrayList<>();
        List extraFactories = new ArrayList<>();
        // The capacity reserves three slots beyond both lists. Both lists are empty, so this is 3.
        int size = factories.size() + extraFactories.size() + 3;
        ArrayList allFactories = new ArrayList(size);
        allFactories.addAll(factories);
        // Each list is reversed on its own, so within its group the later-added factories come
        // first. The extra factories follow the main ones.
        Collections.reverse(allFactories);
        ArrayList reversedExtra = new ArrayList(extraFactories);
        Collections.reverse(reversedExtra);
        allFactories.addAll(reversedExtra);
        GSON = new j_2(excluder, namingPolicy, instanceCreators, false, false, false, true, false, false, false, longPolicy, allFactories);
    }
}
