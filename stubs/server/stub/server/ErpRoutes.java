package stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import stub.server.StubServer.Call;
import stub.server.StubServer.Fail;

import static stub.server.ErpData.list;
import static stub.server.ErpData.row;
import static stub.server.ErpData.str;

/**
 * Stands in for the ERP web service behind the gateway ({ws} = .../gateway/{setId}/{app}): the v3
 * sync, the order senders (create, update, cancel, finish, counter, playStop), order and request
 * pictures, equipment and worker pictures, docs, the service-request routes and the stock look-ups.
 * Every write changes ErpData, so the next sync returns it.
 * An update, cancel, finish or playStop on an order that is already cancelled answers HTTP 409
 * {errorCode: 1, errorMessage}; on one already finished, HTTP 409 {errorCode: 2, errorMessage}.
 * Other refusals are HTTP 400 (a rule) or 404 (an unknown code), body {errorCode: status, errorMessage}.
 */
final class ErpRoutes {

    /** The docs answer key for a document's id, as BaseDocsPresenter reads it. */
    private static final String DOC_KEY = "keyProtheus";
    private static final List<String> PICTURE_TYPES = List.of("problem", "solution", "signature");

    private final ErpData data;

    ErpRoutes(ErpData data) {
        this.data = data;
    }

    Object handle(Call call, List<String> p, Map<String, Object> user) {
        String method = call.method;
        int n = p.size();
        String first = n == 0 ? "" : p.get(0);
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (first.equals("service-request")) return serviceRequest(call, p.subList(1, n), user);
        if (n == 1 && post && List.of("create", "update", "cancel", "finish", "counter", "playStop").contains(first)) {
            Map<String, Object> body = call.json();
            switch (first) {
                case "create": return create(body);
                case "update": return saveOrder(body, order(body));
                case "cancel": return cancel(body);
                case "finish": return finish(body);
                case "counter": return counter(body);
                default: return playStop(body);
            }
        }
        if (get && n == 3 && first.equals("v3") && p.get(1).equals("sync")) {
            String entities = call.header("entities");
            if (entities == null) throw new Fail(400, 400, "Informe as entidades no cabeçalho entities.");
            return data.sync(entities, p.get(2));
        }
        if (get && n == 2 && first.equals("pictures")) return pictureList("order", p.get(1));
        if (get && n == 2 && first.equals("picture")) return row("image", file(p.get(1), "image").get("image"));
        if (post && n == 3 && first.equals("picture") && p.get(1).equals("delete")) return removeFile(p.get(2));
        if (post && n == 3 && first.equals("upload")) return upload(p.get(1), p.get(2), call.json());
        if (method.equals("DELETE") && n == 4 && first.equals("ac9")) return removeFile(p.get(3));
        if (get && n == 3 && first.equals("equipment") && p.get(1).equals("picture")) {
            String image = data.images.get("equipment:" + p.get(2));
            if (image == null) throw new Fail(404, 404, "O equipamento " + p.get(2) + " não tem imagem.");
            return row("image", image);
        }
        if (get && n == 4 && first.equals("doc") && p.get(1).equals("list")) return docList(p.get(2), p.get(3));
        if (get && n == 2 && first.equals("doc")) return row("doc", file(p.get(1), "doc").get("doc"));
        if (post && n == 4 && first.equals("doc")) return addDoc(p.get(1), p.get(2), p.get(3), call.json());
        if (get && n == 2 && first.equals("product-sb2")) return stock(p.get(1), null);
        if (get && n == 3 && first.equals("product-sbf")) return stock(p.get(1), p.get(2));
        throw Fail.notFound(call);
    }

    // region orders

    /** A new order, from the order form (has "plan") or from a service request's order form. */
    private Object create(Map<String, Object> body) {
        if (body.containsKey("plan")) return saveOrder(body, null);
        List<Object> counters = new ArrayList<>();
        for (Map<String, Object> c : list(or(body.get("counters"), body.get("counter")))) {
            counters.add(row("value", c.get("value"), "datetime", body.get("startDate"), "time", c.get("hour")));
        }
        String request = str(body, "serviceRequest");
        if (data.find("request", "serviceRequest", request) == null) throw notFound("Solicitação de serviço", request);
        return saveOrder(row("equipment", or(body.get("equipment"), body.get("code")), "location", body.get("location"),
            "service", body.get("serviceType"), "observation", body.get("observation"), "startDate", body.get("startDate"),
            "endDate", body.get("startDate"), "sequence", body.get("sequence"), "serviceRequest", request,
            "costCenter", body.get("costCenter"), "workCenter", body.get("workCenter"), "counter", counters), null);
    }

    /** Creates (order null) or updates an order from the app's order JSON, with its inputs and checklist. */
    private Object saveOrder(Map<String, Object> body, Map<String, Object> order) {
        boolean location = Boolean.TRUE.equals(body.get("location"));
        String target = str(body, "equipment");
        Map<String, Object> place = data.find(location ? "location" : "equipment", "code", target);
        if (place == null) throw notFound(location ? "Localização" : "Equipamento", target);
        Map<String, Object> service = data.find("service", "code", str(body, "service"));
        if (service == null) throw notFound("Serviço", str(body, "service"));
        boolean created = order == null;
        if (created) {
            // Corrective orders go under plan 000000, preventive ones under the manual plan 000001.
            String plan = "P".equals(service.get("type")) ? "000001" : "000000";
            order = data.add("serviceorder", row("code", data.nextCode("serviceorder", "code"), "plan", plan, "owner", true));
        }
        order.putAll(row("equipment", target, "service", service.get("code"), "type", service.get("type"),
            "startDateTime", body.get("startDate"), "endDateTime", or(body.get("endDate"), body.get("startDate")),
            "sequence", or(body.get("sequence"), "0"), "description", or(body.get("observation"), ""), "location", location,
            "costCenterCode", or(body.get("costCenter"), place.get("costCenterCode")), "counter", or(body.get("counter"), List.of())));
        for (String field : new String[]{"downTime", "upTime", "serviceRequest", "workCenter"}) {
            if (body.get(field) != null) order.put(field, body.get(field));
        }
        if (created && "P".equals(service.get("type"))) addMaintenanceInputs(order);
        applyInputs(order, list(body.get("inputs")));
        applyChecklist(order, body.get("checklist"));
        data.linkRequestOrder(order);
        ErpData.touch(order);
        String code = str(order, "code");
        String plan = str(order, "plan");
        return row("data", row("code", code, "plan", plan, "orderCode", code, "orderPlan", plan, "message", List.of()));
    }

    /** A new preventive order gets its maintenance's inputs (equipment, service, sequence) as planned inputs. */
    private void addMaintenanceInputs(Map<String, Object> order) {
        for (Map<String, Object> in : data.rows("inputmain", "equipment", str(order, "equipment"), "service", str(order, "service"),
            "sequence", str(order, "sequence"))) {
            Map<String, Object> planned = new LinkedHashMap<>(in);
            planned.put("startDate", order.get("startDateTime"));
            planned.put("endDate", order.get("endDateTime"));
            fillInput(data.add("inputso", row("order", order.get("code"), "plan", order.get("plan"), "sequence", "0")), planned);
        }
    }

    /** The open order named by the body's order/plan (or code/plan); conflicts if cancelled or finished. */
    private Map<String, Object> order(Map<String, Object> body) {
        String code = str(body, body.containsKey("order") ? "order" : "code");
        String plan = str(body, "plan");
        for (Map<String, Object> row : data.table("serviceorder")) {
            if (!Objects.equals(code, str(row, "code")) || !Objects.equals(plan, str(row, "plan"))) continue;
            if ("C".equals(row.get("_state"))) throw new Fail(409, 1, "A ordem de serviço " + code + " já foi cancelada.");
            if ("F".equals(row.get("_state"))) throw new Fail(409, 2, "A ordem de serviço " + code + " já foi finalizada.");
            return row;
        }
        throw notFound("Ordem de serviço", code + "/" + plan);
    }

    private Object cancel(Map<String, Object> body) {
        Map<String, Object> order = order(body);
        order.put("_state", "C");
        order.put("cancellationReason", body.get("message"));
        close(order);
        return row("data", row("code", order.get("code"), "plan", order.get("plan")));
    }

    private Object finish(Map<String, Object> body) {
        Map<String, Object> order = order(body);
        String fault = str(body, "fault");
        if (fault != null && !fault.isEmpty() && data.find("fault", "code", fault) == null) throw notFound("Irregularidade", fault);
        if (body.get("json") instanceof String && !((String) body.get("json")).isBlank()) {
            Map<String, Object> encoded = StubServer.castMap(Json.parse((String) body.get("json")));
            applyInputs(order, list(encoded.get("inputs")));
            applyChecklist(order, encoded.get("checklist"));
        }
        order.putAll(row("_state", "F", "realInitialDate", body.get("startDate"), "realFinalDate", body.get("endDate"),
            "fault", fault, "finalizationObservation", body.get("observation")));
        for (String field : new String[]{"downTime", "upTime"}) if (body.get(field) != null) order.put(field, body.get(field));
        if (!Boolean.TRUE.equals(order.get("location"))) {
            readCounters(data.find("equipment", "code", str(order, "equipment")), list(body.get("counter")));
        }
        close(order);
        return row("data", row("code", order.get("code"), "plan", order.get("plan")));
    }

    /** A cancelled or finished order leaves the sync with its inputs, checklist and answers. */
    private void close(Map<String, Object> order) {
        ErpData.delete(order);
        for (String table : new String[]{"inputso", "checkso", "answer"}) {
            for (Map<String, Object> row : data.rows(table, "order", str(order, "code"), "plan", str(order, "plan"))) ErpData.delete(row);
        }
        data.linkRequestOrder(order);
    }

    private Object counter(Map<String, Object> body) {
        Map<String, Object> equipment = data.find("equipment", "code", str(body, "equipment"));
        if (equipment == null) throw notFound("Equipamento", str(body, "equipment"));
        readCounters(equipment, list(body.get("counter")));
        return row("data", row("equipment", equipment.get("code")));
    }

    /** Reading i goes to the equipment's counter i. */
    private static void readCounters(Map<String, Object> equipment, List<Map<String, Object>> readings) {
        if (equipment == null) return;
        List<Map<String, Object>> counters = list(equipment.get("counter"));
        for (int i = 0; i < Math.min(counters.size(), readings.size()); i++) {
            Map<String, Object> reading = readings.get(i);
            String date = str(reading, "datetime");
            if (date != null && date.length() == 8 && reading.get("time") != null) date += " " + reading.get("time");
            counters.get(i).put("value", reading.get("value"));
            counters.get(i).put("datetime", date);
        }
        ErpData.touch(equipment);
    }

    /** Worked time from the order card's play/pause: each entry becomes a done input. */
    private Object playStop(Map<String, Object> body) {
        Map<String, Object> order = order(body);
        List<Map<String, Object>> inputs = new ArrayList<>();
        for (Map<String, Object> entry : list(body.get("json"))) {
            Map<String, Object> input = row("operation", "C", "type", "M", "unity", "H");
            entry.forEach((k, v) -> {
                if (v != null) input.put(k, v);
            });
            inputs.add(input);
        }
        applyInputs(order, inputs);
        ErpData.touch(order);
        return row("data", row("code", order.get("code"), "plan", order.get("plan")));
    }

    // endregion

    // region inputs and checklist

    /** Operation C adds an input (done ones get the next sequence, planned ones "0"), U changes, D removes. */
    private void applyInputs(Map<String, Object> order, List<Map<String, Object>> inputs) {
        String code = str(order, "code");
        String plan = str(order, "plan");
        for (Map<String, Object> in : inputs) {
            String operation = str(in, "operation");
            if (operation == null || operation.equals("NONE")) continue;
            Map<String, Object> row = operation.equals("C") ? null : existingInput(code, plan, in);
            if (operation.equals("D")) {
                if (row != null) ErpData.delete(row);
                continue;
            }
            if (row == null) {
                boolean done = Boolean.TRUE.equals(in.get("isDone"));
                row = data.add("inputso", row("order", code, "plan", plan, "sequence", done ? nextSequence(code, plan) : "0",
                    "occurrences", new ArrayList<>()));
                if (done && "P".equals(in.get("type"))) takeFromStock(in);
            }
            fillInput(row, in);
        }
        for (Map<String, Object> row : data.rows("inputso", "order", code, "plan", plan)) ErpData.touch(row);
    }

    private Map<String, Object> existingInput(String code, String plan, Map<String, Object> in) {
        for (Map<String, Object> row : data.rows("inputso", "order", code, "plan", plan, "type", str(in, "type"),
            "task", str(in, in.get("keyTask") != null ? "keyTask" : "task"), "code", str(in, in.get("keyCode") != null ? "keyCode" : "code"))) {
            if (in.get("sequence") == null || str(in, "sequence").equals(str(row, "sequence"))) return row;
        }
        return null;
    }

    private String nextSequence(String code, String plan) {
        long max = 0;
        for (Map<String, Object> row : data.rows("inputso", "order", code, "plan", plan)) {
            String sequence = str(row, "sequence");
            if (sequence != null && sequence.matches("\\d+")) max = Math.max(max, Long.parseLong(sequence));
        }
        return String.valueOf(max + 1);
    }

    /** Copies an input of the app's order JSON into a sync row (the field names InputMap reads). */
    private void fillInput(Map<String, Object> row, Map<String, Object> in) {
        Object start = or(in.get("startDate"), in.get("date"));
        row.putAll(row("task", or(in.get("task"), "0"), "type", in.get("type"), "code", in.get("code"),
            "amount", in.get("amount"), "unity", in.get("unity"), "note", in.get("note"),
            "startDateTime", start, "endDateTime", or(in.get("endDate"), start), "percent", or(in.get("percent"), 0),
            "useCalendar", "S".equals(in.get("useCalendar")) || Boolean.TRUE.equals(in.get("useCalendar"))));
        for (String field : new String[]{"taskSequence", "resourceAmount", "destiny", "warehouse", "warehouseRequest",
            "warehouseItem", "lot", "sublot", "location", "store", "scNum", "scItem"}) {
            if (in.get(field) != null) row.put(field, in.get(field));
        }
        if (in.get("serialNumber") != null) row.put("serialnumber", in.get("serialNumber"));
        if (!(row.get("occurrences") instanceof List)) row.put("occurrences", new ArrayList<>());
        List<Map<String, Object>> occurrences = list(row.get("occurrences"));
        for (Map<String, Object> o : list(in.get("occurrences"))) {
            String operation = String.valueOf(o.get("operation"));
            Map<String, Object> old = null;
            for (Map<String, Object> existing : occurrences) if (Objects.equals(str(existing, "recno"), str(o, "recno"))) old = existing;
            if (operation.equals("D") && old != null) occurrences.remove(old);
            if (operation.equals("C")) occurrences.add(old = row("recno", data.newRecno(), "sequence", row.get("sequence")));
            if ((operation.equals("C") || operation.equals("U")) && old != null) {
                old.putAll(row("problem", o.get("problem"), "cause", o.get("cause"), "solution", o.get("solution"), "note", o.get("note")));
            }
        }
    }

    /** A done product input takes its amount from the warehouse (and address) stock. */
    private void takeFromStock(Map<String, Object> in) {
        double amount = number(in.get("amount"));
        for (Map<String, Object> item : data.stock) {
            if (!Objects.equals(str(item, "product"), str(in, "code")) || !Objects.equals(str(item, "warehouse"), str(in, "warehouse"))) continue;
            item.put("quantity", number(item.get("quantity")) - amount);
            for (Map<String, Object> address : list(item.get("addresses"))) {
                if (Objects.equals(str(address, "address"), str(in, "location"))) address.put("quantity", number(address.get("quantity")) - amount);
            }
        }
    }

    /** The checklist sent is the order's whole checklist: steps left out are removed with their answers. */
    private void applyChecklist(Map<String, Object> order, Object steps) {
        if (steps == null) return;
        String code = str(order, "code");
        String plan = str(order, "plan");
        List<String> kept = new ArrayList<>();
        for (Map<String, Object> step : list(steps)) {
            String task = str(step, "task");
            String stage = str(step, "step");
            kept.add(task + "+" + stage);
            Map<String, Object> row = data.find("checkso", "order", code, "plan", plan, "task", task, "code", stage);
            if (row == null) row = data.add("checkso", row("order", code, "plan", plan, "task", task, "code", stage, "blocked", false));
            boolean done = Boolean.TRUE.equals(step.get("isDone")) && step.get("worker") != null;
            row.put("user", done ? step.get("worker") : "");
            ErpData.touch(row);
            for (Map<String, Object> a : list(step.get("answers"))) {
                Map<String, Object> answer = data.find("answer", "order", code, "plan", plan, "task", task, "checklist", stage, "code", str(a, "code"));
                if (answer == null) answer = data.add("answer", row("order", code, "plan", plan, "task", task, "checklist", stage, "code", str(a, "code")));
                answer.put("value", str(a, "value"));
                ErpData.touch(answer);
            }
        }
        for (Map<String, Object> row : data.rows("checkso", "order", code, "plan", plan)) {
            if (kept.contains(str(row, "task") + "+" + str(row, "code"))) continue;
            ErpData.delete(row);
            for (Map<String, Object> answer : data.rows("answer", "order", code, "plan", plan, "task", str(row, "task"), "checklist", str(row, "code"))) {
                ErpData.delete(answer);
            }
        }
    }

    // endregion

    // region pictures and docs

    private Object pictureList(String kind, String code) {
        List<Object> pictures = new ArrayList<>();
        data.files.forEach((id, f) -> {
            if (kind.equals(f.get("kind")) && code.equals(f.get("code")) && f.get("image") != null) {
                pictures.add(row("type", f.get("type"), "path", "/picture/" + id, "id", id, "isOwner", true));
            }
        });
        return row("data", pictures);
    }

    private Map<String, Object> file(String idOrName, String content) {
        Map<String, Object> found = data.files.get(idOrName);
        if (found == null) {
            for (Map<String, Object> f : data.files.values()) if (idOrName.equals(f.get("fileName"))) found = f;
        }
        if (found == null || found.get(content) == null) throw notFound("Arquivo", idOrName);
        return found;
    }

    private Object removeFile(String id) {
        if (data.files.remove(id) == null) throw notFound("Arquivo", id);
        return row();
    }

    /** Order pictures (problem, solution, signature) and the equipment and worker pictures. */
    private Object upload(String type, String code, Map<String, Object> body) {
        String image = str(body, "image");
        if (image == null || image.isBlank()) throw new Fail(400, 400, "Imagem não informada.");
        if (type.equals("equipment") || type.equals("worker")) {
            Map<String, Object> owner = data.find(type, "code", code);
            if (owner == null) throw notFound(type.equals("worker") ? "Funcionário" : "Equipamento", code);
            if (type.equals("equipment")) {
                owner.put("hasImage", true);
                ErpData.touch(owner);
            }
            data.images.put(type + ":" + code, image);
            return row("data", row("path", "/" + type + "/picture/" + code, "id", code));
        }
        if (!PICTURE_TYPES.contains(type)) throw new Fail(404, 404, "Tipo de imagem desconhecido: " + type);
        String id = data.newId();
        data.files.put(id, row("kind", "order", "code", code, "type", type, "image", image));
        return row("data", row("path", "/picture/" + id, "id", id));
    }

    private Object docList(String kind, String code) {
        List<Object> docs = new ArrayList<>();
        data.files.forEach((id, f) -> {
            if (kind.equals(f.get("kind")) && code.equals(f.get("code")) && f.get("doc") != null) {
                docs.add(row("fileName", f.get("fileName"), DOC_KEY, id, "extension", f.get("extension")));
            }
        });
        return docs;
    }

    private Object addDoc(String kind, String code, String fileName, Map<String, Object> body) {
        if (str(body, "doc") == null) throw new Fail(400, 400, "Documento não informado.");
        String id = data.newId();
        int dot = fileName.lastIndexOf('.');
        data.files.put(id, row("kind", kind, "code", code, "fileName", fileName,
            "extension", dot < 0 ? "" : fileName.substring(dot + 1), "doc", body.get("doc")));
        return row(DOC_KEY, id);
    }

    // endregion

    // region service requests

    private Object serviceRequest(Call call, List<String> p, Map<String, Object> user) {
        String method = call.method;
        if (p.isEmpty() && method.equals("POST")) return createRequest(call.json(), user);
        if (p.isEmpty()) throw Fail.notFound(call);
        String id = p.get(0);
        if (p.size() == 2 && method.equals("GET") && p.get(1).equals("list")) return pictureList("request", id);
        if (p.size() == 2 && method.equals("POST") && p.get(1).equals("image")) return removeFile(id);
        Map<String, Object> request = data.find("request", "serviceRequest", id);
        if (request == null) throw notFound("Solicitação de serviço", id);
        Map<String, Object> body = method.equals("PUT") || method.equals("POST") ? call.json() : row();
        String situation = str(request, "situation");
        if (p.size() == 1 && method.equals("DELETE")) {
            require(situation.equals("A"), "Somente solicitações em análise podem ser excluídas.");
            request.put("situation", "R");
            ErpData.delete(request);
            return row();
        }
        if (p.size() == 1 && method.equals("PUT")) {
            require(situation.equals("A") || situation.equals("D"), "Somente solicitações em análise ou distribuídas podem ser alteradas.");
            change(request, body);
            return row();
        }
        if (p.size() == 2 && method.equals("POST") && PICTURE_TYPES.contains(p.get(1))) {
            String image = str(body, "image");
            if (image == null || image.isBlank()) throw new Fail(400, 400, "Imagem não informada.");
            String pictureId = data.newId();
            data.files.put(pictureId, row("kind", "request", "code", id, "type", p.get(1), "image", image));
            return row("DATE", ErpData.now(), "FILENAME", pictureId, "ID", pictureId, "PATH", "/picture/" + pictureId);
        }
        if (p.size() != 2 || !method.equals("PUT")) throw Fail.notFound(call);
        switch (p.get(1)) {
            case "distribute":
                require(situation.equals("A") || situation.equals("D"), "Somente solicitações em análise podem ser distribuídas.");
                require(body.get("executor") != null, "Informe o executante.");
                change(request, body);
                request.put("situation", "D");
                return row();
            case "finish":
                require(situation.equals("D"), "A solicitação " + id + " precisa estar distribuída para ser finalizada.");
                for (Map<String, Object> link : data.rows("requestorders", "serviceRequest", id)) {
                    require(Boolean.TRUE.equals(link.get("finished")) || Boolean.TRUE.equals(link.get("canceled")),
                        "A solicitação " + id + " tem ordens de serviço em aberto.");
                }
                request.putAll(row("finish", body.get("finish"), "duration", body.get("duration"), "solution", body.get("solution")));
                // With the branch's satisfaction survey the requester answers it next; otherwise it is closed.
                Map<String, Object> branch = data.tenantBranch(call.header("tenantId"));
                if (branch != null && Boolean.TRUE.equals(branch.get("surveyRequest"))) {
                    request.put("situation", "E");
                    ErpData.touch(request);
                } else {
                    request.put("situation", "F");
                    ErpData.delete(request);
                }
                return row();
            case "feedback":
                require(situation.equals("E"), "A solicitação " + id + " não aguarda pesquisa de satisfação.");
                request.putAll(row("needFeedback", integer(body.get("needFeedback")), "needDescription", body.get("needDescription"),
                    "onTimeService", integer(body.get("onTimeService")), "onTimeDescription", body.get("onTimeDescription"), "situation", "F"));
                ErpData.delete(request);
                return row();
            default:
                throw Fail.notFound(call);
        }
    }

    private Object createRequest(Map<String, Object> body, Map<String, Object> user) {
        String description = str(body, "description");
        require(description != null && !description.isBlank(), "Informe a descrição da solicitação.");
        boolean location = Boolean.TRUE.equals(body.get("location")) || Boolean.TRUE.equals(body.get("emergency"));
        String target = str(body, body.get("equipment") != null ? "equipment" : "equipmentId");
        Map<String, Object> place = target == null ? null : data.find(location ? "location" : "equipment", "code", target);
        if (target != null && place == null) throw notFound(location ? "Localização" : "Equipamento", target);
        String serviceType = str(body, "serviceType");
        if (serviceType != null && data.find("servicetype", "serviceType", serviceType) == null) throw notFound("Tipo de serviço", serviceType);
        Map<String, Object> worker = data.find("worker", "code", str(user, "worker"));
        String code = data.nextCode("request", "serviceRequest");
        data.add("request", row("serviceRequest", code, "requesterCode", user.get("worker"), "requesterName", worker.get("name"),
            "telephoneExtension", or(body.get("telephoneExtension"), body.get("phone")),
            "costCenter", or(body.get("costCenter"), place == null ? null : place.get("costCenterCode")),
            "equipment", target, "serviceType", serviceType, "location", location, "description", description,
            "counter", or(body.get("counter"), body.get("counter1")), "secondCounter", or(body.get("secondCounter"), body.get("counter2")),
            "situation", "A", "dateTime", or(body.get("dateTime"), ErpData.now()), "solution", "", "duration", ""));
        return row("serviceRequest", code);
    }

    /** The edit and distribute fields that are present. */
    private void change(Map<String, Object> request, Map<String, Object> body) {
        for (String field : new String[]{"description", "serviceType", "telephoneExtension"}) {
            if (body.get(field) != null) request.put(field, body.get(field));
        }
        if (body.get("priority") != null) request.put("priority", integer(body.get("priority")));
        if (body.get("executor") != null) {
            Map<String, Object> executor = data.find("executor", "executor", str(body, "executor"));
            if (executor == null) throw notFound("Executante", str(body, "executor"));
            request.put("executor", executor.get("executor"));
            request.put("executorName", executor.get("name"));
        }
        ErpData.touch(request);
    }

    // endregion

    /** Balance per warehouse (warehouse null) or per address of one warehouse, above zero only. */
    private Object stock(String product, String warehouse) {
        if (data.find("product", "code", product) == null) throw notFound("Produto", product);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> item : data.stock) {
            if (!product.equals(str(item, "product"))) continue;
            if (warehouse == null && number(item.get("quantity")) > 0) {
                items.add(row("quantity", item.get("quantity"), "warehouse", item.get("warehouse")));
            } else if (warehouse != null && warehouse.equals(str(item, "warehouse"))) {
                for (Map<String, Object> address : list(item.get("addresses"))) {
                    if (number(address.get("quantity")) > 0) items.add(row("address", address.get("address"), "quantity", address.get("quantity")));
                }
            }
        }
        return row("items", items);
    }

    private static Object or(Object value, Object fallback) {
        return value != null ? value : fallback;
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : value == null ? 0 : Double.parseDouble(value.toString());
    }

    private static Long integer(Object value) {
        return value == null ? null : (long) number(value);
    }

    private static void require(boolean rule, String message) {
        if (!rule) throw new Fail(400, 400, message);
    }

    private static Fail notFound(String what, String code) {
        return new Fail(404, 404, "Registro não encontrado: " + what + " " + code + ".");
    }
}
