/*
 * Binds the generic server-list Gson adapter from ServiceInfoModel.GsonHolder to the ServerModel
 * element type, adding no behavior.
 */
package app.serviceinfo.types;

import com.quavatro.ingkee.serviceinfo.model.ServerModel;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;
import com.google.common.base.Supplier;
import com.google.gson.Gson;

public class ServerModelAdapter extends ServiceInfoModel.GsonHolder.ServerModelListAdapter<ServerModel> {

  /**
   * The owner argument is not used.
   */
  public ServerModelAdapter(Supplier<Gson> owner) {
    super();
  }
}
