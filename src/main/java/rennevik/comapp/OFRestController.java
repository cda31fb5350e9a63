/*
 * Sends HTTP requests to a controller's REST interface at a fixed host and port, and parses its
 * textual replies. The restXxx methods check their arguments, build request paths and parameter
 * maps, and pass them to sendGET, sendPOST or sendDELETE. All three funnel into send, which
 * returns the reply lines, or null when the request fails. The parsing methods read only the first
 * reply line.
 */
package rennevik.comapp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rennevik.app.Log;

import org.apache.commons.math3.exception.NullArgumentException;

public
class OFRestController implements Serializable{
  
  public
  enum HTTP_TYPE{
    /**
     * send_output decides whether send opens an output stream and writes the JSON body; of the
     * three methods, only POST does.
     */
    DELETE(false), GET(false), POST(true);
    
    public final boolean send_output;
    private 
    HTTP_TYPE(boolean send_output){
      this.send_output = send_output;
    }
  }
  
  private static final long serialVersionUID = -5163934401214291822L;
  private final String controller_ip;
  private final int    controller_port;
  
  public
  OFRestController(
    String controller_ip, int controller_port){
    this.controller_ip = controller_ip;
    this.controller_port = controller_port;
  }
  
  public
  String getControllerIp(){
    return controller_ip;
  }
  
  public
  int getControllerPort(){
    return controller_port;
  }
  
  private
  void log(String string){
    log(string, true);
  }
  
  private
  void log(String string, boolean syso){
    Log.write("OFRC ("+controller_ip+":"+controller_port+"): "+string, syso);
  }
  
  public
  String[] restAllSwitches(){
    List<String> answer = sendGET("/stats/switches");
    // Expects the first line to be a bracketed list, e.g. "[1, 2]" gives {"1", "2"}; "[]" gives
    // {""}, and no reply gives none.
    if(answer == null || answer.isEmpty()) return new String[0];
    String string = answer.get(0);
    string = string.substring(1, string.length()-1);
    return string.split(", ");
  }
  
  public
  boolean restFlowAdd(
    String dpid, String match, String actions, 
    Map<String, String> other_content){
    
    if(dpid==null||dpid.length()==0) throw new NullArgumentException();
    if(match==null||match.length()==0) throw new NullArgumentException();
    if(actions==null||actions.length()==0) throw new NullArgumentException();
    // An empty map stands in for null so that the log lines below can still report its size.
    if(other_content == null) other_content = new HashMap<>();
    
    try{
      Map<String, String> parameters = new HashMap<>();
      parameters.put("dpid", dpid);
      // other_content is merged after dpid, so a "dpid" key in it replaces the argument, while
      // match and actions are put afterwards and always win.
      parameters.putAll(other_content);
      parameters.put("match", match);
      parameters.put("actions", actions);
      // A null result from sendPOST (no or an error answer) gives false, like an exception
      if(sendPOST("/stats/flowentry/add", parameters) == null) throw new IOException("no answer");
    }catch(Exception e){
      log("Could not add flow to "+dpid+" - Match:"+match+" Action:"+actions+" Optionals:"+other_content.size());
      return false;
    }
    
    log("Added flow to "+dpid+" - Match:"+match+" Action:"+actions+" Optionals:"+other_content.size(), false);
    
    return true;
  }
  
  public
  boolean restFlowDelete(String dpid){
    if(dpid==null||dpid.length()==0)
      throw new NullPointerException("datapath cannot be null");
    
    // The reply is not inspected, so true is returned for any outcome of the request.
    sendDELETE("/stats/flowentry/clear/"+dpid);
    
    return true;
  }
  
  public
  boolean restFlowDelete(String dpid, Map<String, String> other_content){
    if(dpid==null||dpid.length()==0)
      throw new NullPointerException("datapath cannot be null");
    
    Map<String, String> parameters = new HashMap<>();
    parameters.put("dpid", dpid);
    if(other_content!=null && other_content.size()>0)
      parameters.putAll(other_content);
    sendPOST("/stats/flowentry/delete", parameters);
    
    return true;
  }
  
  public
  String[] restFlowList(String dpid){
    return restFlowList(dpid, null);
  }
  
  public
  String[] restFlowList(String dpid, Map<String, String> other_content){
    if(dpid==null||dpid.length()==0) throw new IllegalArgumentException();
    List<String> flow_list;
    // A non-empty filter map is sent as a POST body; otherwise a plain GET is issued for the same
    // path.
    if(other_content != null && other_content.size() != 0){
      flow_list = sendPOST("/stats/flow/"+dpid, other_content);
    }else{
      flow_list = sendGET("/stats/flow/"+dpid);
    }
    if(flow_list == null || flow_list.size()==0) return new String[0];
    String flow_string = flow_list.get(0);
    
    // cut the content of the flow array and split it into the single flow objects
    int start = flow_string.indexOf("[") + 1;
    // Both bounds cut one character inside the array brackets: for {"1": [{"a":1}, {"b":2}]} the
    // substring is {"a":1}, {"b":2 and splitting on "}, " gives {"a":1 and {"b":2. Without a '['
    // the end index goes negative, and substring throws, which yields an empty array.
    int end = flow_string.lastIndexOf("]") - 1;
    String[] flows = null;
    try{
      flows = flow_string.substring(start, end).split("}, ");
    }catch(StringIndexOutOfBoundsException e){return new String[0];}
    
    for(int i=0; i<flows.length; i++){
      // Strips each element's leading '{', leaving "a":1 and "b":2 from the example above.
      flows[i] = flows[i].substring(1);
    }
    return flows;
  }
  
  
  
  public
  List<String> sendDELETE(String request_uri){
    return send(HTTP_TYPE.DELETE, request_uri, null);
  }
  
  public
  List<String> sendGET(String request_uri){
    return send(HTTP_TYPE.GET, request_uri, null);
  }
  
  public
  List<String> sendPOST(String request_uri, Map<String, String> optional_parameters){
    String json_parameters = new String("{");
    // Values are inserted raw, so callers must pass them already JSON-encoded, with quotes for
    // strings. A null map throws at keySet(), and the key order follows the HashMap.
    for(String key : optional_parameters.keySet()){
      json_parameters += "\""+key+"\":"+optional_parameters.get(key) +",";
    }
    // The trailing comma is removed only when at least one entry was written, so an empty map
    // gives "{}".
    if(optional_parameters.size() > 0){
      json_parameters = json_parameters.substring(0, json_parameters.length()-1);
    }
    json_parameters += "}";
    
    return send(HTTP_TYPE.POST, request_uri, json_parameters);
  }
  
  public
  List<String> send(HTTP_TYPE http_type, String request_uri, String optional_parameters){
    if(http_type == null) throw new NullPointerException();
    if(request_uri == null) throw new NullArgumentException();
    if(optional_parameters == null) optional_parameters = "";
    
    URL url;
    try{
      url = new URL("http", controller_ip, controller_port, request_uri);
    }catch(MalformedURLException e){
      Log.write(e);
      return null;
    }
    
    long start_time = System.currentTimeMillis();
    // Starting one millisecond before start_time means a reply that is never ready when first
    // checked is logged with a delay of -1ms.
    long delay_end  = start_time - 1L;
    long byte_counter = 0;
    HttpURLConnection connection = null;
    
    try{
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(http_type.toString());
      connection.setUseCaches(false);
      connection.setDoInput(true);
      connection.setDoOutput(http_type.send_output);
      
      if(http_type.send_output){
        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.writeBytes(optional_parameters);
        wr.flush();
        wr.close();
      }
      
      InputStream is = connection.getInputStream();
      BufferedReader rd = new BufferedReader(new InputStreamReader(is));
      String incoming;
      // ready() only reports whether data is already buffered, so delay_end is set only when the
      // first bytes arrived before this check.
      if(rd.ready()){
        delay_end = System.currentTimeMillis();
      }
      List<String> _return = new ArrayList<>();
      try{
        while((incoming = rd.readLine()) != null){
          _return.add(incoming);
          // Counts characters per line without line terminators, so the logged byte figure is
          // approximate.
          byte_counter += incoming.length();
        }
      }catch(IOException e){
        log("interrupt during receiving data");
      }
      rd.close();
      connection.disconnect();
      
      return _return;
    }catch(FileNotFoundException e){
      log("File was not found ("+url.toString()+")");
      return null;
    }catch(Exception e){
      // Socket errors skip the full exception log and produce only the summary line below.
      if(!(e instanceof SocketException))
        Log.write(e);
      log("Shut down by Exception but received "+byte_counter+"B with delay of "+(delay_end-start_time)+"ms");
      return null;
    }finally{
      // The connection is disconnected here on every path, including after the disconnect already
      // done on success.
      if(connection != null){
        connection.disconnect();
      }
    }
  }
  
}
