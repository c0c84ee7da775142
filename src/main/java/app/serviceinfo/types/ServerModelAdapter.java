package app.serviceinfo.types;

import com.quavatro.ingkee.serviceinfo.model.ServerModel;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel.GsonHolder.GsonSupplier;

public class ServerModelAdapter extends ServiceInfoModel.GsonHolder.ServerModelListAdapter<ServerModel> {

  /**
   * The owner argument is not used; the superclass receives null.
   */
  public ServerModelAdapter(GsonSupplier owner) {
    super(null);
  }
}
