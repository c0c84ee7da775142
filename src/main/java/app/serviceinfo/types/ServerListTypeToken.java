package app.serviceinfo.types;

import com.quavatro.ingkee.serviceinfo.model.ServerModel;
import com.google.common.base.Supplier;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Type token for List<ServerModel>, the type of ServersModel.servers; the owner argument is not stored.
 */
public class ServerListTypeToken extends TypeToken<List<ServerModel>> {

  public ServerListTypeToken(Supplier<Gson> owner) {
  }
}
