/*
 * Holds one work ticket as returned by the server: identification, location, people, timing,
 * status, repair details, costs, and nested hang-up and revisit records. Each field is exposed
 * through a plain getter and, for most fields, a setter. Field names are snake_case so that they
 * match JSON keys under Gson's default field naming. The two static methods hand out TypeTokens
 * that let a Gson-based parser build either a single ticket or a List of tickets. Every accessor
 * reads or writes one field directly, with no validation or derivation, so values are exactly what
 * was parsed or last set.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.BasicModel;

import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * None of the fields declared here has an initialiser, so object and list fields start as null and
 * primitives as false or 0 until they are parsed or set.
 */
public class ModTicket extends BasicModel {

    /**
     * Display text for the ticket type, stored as given and never derived from another field here.
     */
    private String type_info_string;

    /**
     * Time values are typed as Date here and in the other time fields, so the JSON parser must
     * read the server's date format into Date; response_time and work_due_time stay String.
     */
    private Date accept_time;

    /**
     * 工单处理人值
     */
    private String engineer_name;
    /**
     * 地址信息
     */
    private String address;

    /**
     * Area code; area_name holds its display name, and the two are set independently, so changing
     * one does not update the other.
     */
    private String area;

    private String area_name;

    /**
     * The unit fields (unit_parent, unit_address, unit, room) each hold one part of the location,
     * and none is composed from the others here.
     */
    private String unit_parent;

    private String unit_address;

    private String room;

    /**
     * Readable form of level; setLevel does not refresh it, so a caller that changes level must
     * also set this if both are shown.
     */
    private String level_string;

    private Date arrive_time;

    private Date assign_time;

    private String content;

    /**
     * Kept apart from is_cooperate, and each has its own accessor pair, so reading one says
     * nothing about the other.
     */
    private boolean cooperate_flag;

    private String customer;

    /**
     * List of operation entries; it stays null when not provided, so callers must null-check
     * before iterating.
     */
    private List<String> operation;

    private Date finish_time;

    /**
     * Fix type code, followed by its group code and their display names. The two name fields have
     * getters but no setters, so their values come only from direct field population such as JSON
     * mapping.
     */
    private String fix_type;

    private String fix_type_group;

    private String fix_type_group_name;

    private String fix_type_name;

    /**
     * 项目名称
     */
    private String project_name;

    /**
     * Stores whatever source the server returns; the activity separately sends from=app as a
     * request parameter.
     */
    private String from;

    /**
     * Score stored as a float; when unset it is 0, which cannot be told apart from a real zero
     * score.
     */
    private float grade; //工单分值

    private String grade_memo; //评论

    /**
     * Nested hang-up record; null when the ticket carries none.
     */
    private HangUp hang_up; //挂起

    private List<String> image; //照片列表

    private boolean is_cooperate; //是否合作工单

    private boolean is_vip;

    private String level;

    private String main_engineer; //主工程师

    private String memo; //处理备注

    private String no; //工单号

    private String phone;

    private String project;

    private List<String> related; //关联信息

    /**
     * Kept as a raw String rather than a Date, so any comparison or formatting must parse it
     * first.
     */
    private String response_time;

    /**
     * Read through isReverse_flag; the accompanying reasons live in reverse_reason.
     */
    private boolean reverse_flag;

    private Revisit revisit; //回访信息

    /**
     * Status code; status_string carries its readable label and is set separately.
     */
    private String status; //工单状态

    private String status_string;

    private String tel_note;

    private String unit;

    /**
     * List form of the vice engineers. vice_engineer_string is a separate String, and nothing here
     * keeps the two in step.
     */
    private List<String> vice_engineer; //副工程师

    private String vice_engineer_string; //副工程师

    /**
     * 工单submit的工单规定处理时间
     */
    private String work_due_time;

    /**
     * 拒绝及回滚工单时选择的拒绝回滚原因
     */
    private List<String> refuse_reason;
    /**
     * Reason lists for the hang-up and cooperate actions, under the same null-until-set rule as
     * the other lists.
     */
    private List<String> hangup_reason;
    private List<String> cooperate_reason;

    /**
     * 工单历史记录
     */
    private JsonArray history;

    /**
     * 是否显示处理工单按钮,true显示，false影藏
     */
    private boolean ticket_info_btn_visible;

    /**
     * Has a getter but no setter, so its value can come only from direct field population and is
     * otherwise 0.
     */
    private int time;

    /**
     * 维修明细列表
     */
    private List<String> fix_type3;

    /**
     * 维修明细数量
     */
    private List<String> fix_type3_num;

    /**
     * 维修照片
     */
    private List<String> repair_images;

    /**
     * 维修明细描述
     */
    private String repair_detail;

    /**
     * 维修明细名称
     */
    private String fix_type3_name;

    /**
     * 维修用备件列表
     */
    private List<Object> parts;

    /**
     * 服务商id
     */
    private String credit_agency;

    /**
     * 服务商名称
     */
    private String credit_agency_name;

    /**
     * 人工费
     */
    private double labor_cost;

    /**
     * 物料费
     */
    private double materiel_cost;

    /**
     * 总费用
     */
    private double total_cost;

    /**
     * 其他费用
     */
    private double other_cost;

    /**
     * 支付方式
     */
    private int payment;

    /**
     * 支付人
     */
    private String payer;

    /**
     * 结算价格
     */
    private double price;

    /**
     * 费用备注
     */
    private String price_memo;

    /**
     * 回滚原因
     */
    private List<String> reverse_reason;

    public String getType_info_string() {
        return type_info_string;
    }

    public void setType_info_string(String type_info_string) {
        this.type_info_string = type_info_string;
    }

    public String getLevel_string() {
        return level_string;
    }

    public void setLevel_string(String level_string) {
        this.level_string = level_string;
    }

    public String getEngineer_name() {
        return engineer_name;
    }

    public void setEngineer_name(String engineer_name) {
        this.engineer_name = engineer_name;
    }

    /**
     * Returns the is_cooperate field, not cooperate_flag, which is read through isCooperate_flag.
     */
    public boolean is_cooperate() {
        return is_cooperate;
    }

    public void setIs_cooperate(boolean is_cooperate) {
        this.is_cooperate = is_cooperate;
    }

    public String getVice_engineer_string() {
        return vice_engineer_string;
    }

    public void setVice_engineer_string(String vice_engineer_string) {
        this.vice_engineer_string = vice_engineer_string;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProject_name() {
        return project_name;
    }

    public void setProject_name(String project_name) {
        this.project_name = project_name;
    }

    /**
     * Accessors for fix_type_string, whose field is declared just below them; Java allows a field
     * to be declared after the methods that use it.
     */
    public String getFix_type_string() {
        return fix_type_string;
    }

    public void setFix_type_string(String fix_type_string) {
        this.fix_type_string = fix_type_string;
    }

    private String fix_type_string;

    public String getFix_type_group_name() {
        return fix_type_group_name;
    }

    public String getFix_type_name() {
        return fix_type_name;
    }

    public String getStatus_string() {
        return status_string;
    }

    public void setStatus_string(String status_string) {
        this.status_string = status_string;
    }

    public Date getAccept_time() {
        return accept_time;
    }

    public void setAccept_time(Date accept_time) {
        this.accept_time = accept_time;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public Date getArrive_time() {
        return arrive_time;
    }

    public void setArrive_time(Date arrive_time) {
        this.arrive_time = arrive_time;
    }

    public Date getAssign_time() {
        return assign_time;
    }

    public void setAssign_time(Date assign_time) {
        this.assign_time = assign_time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isCooperate_flag() {
        return cooperate_flag;
    }

    public void setCooperate_flag(boolean cooperate_flag) {
        this.cooperate_flag = cooperate_flag;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public Date getFinish_time() {
        return finish_time;
    }

    public void setFinish_time(Date finish_time) {
        this.finish_time = finish_time;
    }

    public String getFix_type() {
        return fix_type;
    }

    public void setFix_type(String fix_type) {
        this.fix_type = fix_type;
    }

    public String getFix_type_group() {
        return fix_type_group;
    }

    public void setFix_type_group(String fix_type_group) {
        this.fix_type_group = fix_type_group;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public float getGrade() {
        return grade;
    }

    public void setGrade(float grade) {
        this.grade = grade;
    }

    public String getGrade_memo() {
        return grade_memo;
    }

    public void setGrade_memo(String grade_memo) {
        this.grade_memo = grade_memo;
    }

    public HangUp getHang_up() {
        return hang_up;
    }

    public void setHang_up(HangUp hang_up) {
        this.hang_up = hang_up;
    }

    public List<String> getImage() {
        return image;
    }

    public void setImage(List<String> image) {
        this.image = image;
    }

    /**
     * Returns the is_vip field and pairs with setIs_vip; false when the value was never populated.
     */
    public boolean is_vip() {
        return is_vip;
    }

    public void setIs_vip(boolean is_vip) {
        this.is_vip = is_vip;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMain_engineer() {
        return main_engineer;
    }

    public void setMain_engineer(String main_engineer) {
        this.main_engineer = main_engineer;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public List<String> getRelated() {
        return related;
    }

    public void setRelated(List<String> related) {
        this.related = related;
    }

    public String getResponse_time() {
        return response_time;
    }

    public void setResponse_time(String response_time) {
        this.response_time = response_time;
    }

    public boolean isReverse_flag() {
        return reverse_flag;
    }

    public void setReverse_flag(boolean reverse_flag) {
        this.reverse_flag = reverse_flag;
    }

    public Revisit getRevisit() {
        return revisit;
    }

    public void setRevisit(Revisit revisit) {
        this.revisit = revisit;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTel_note() {
        return tel_note;
    }

    public void setTel_note(String tel_note) {
        this.tel_note = tel_note;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public List<String> getVice_engineer() {
        return vice_engineer;
    }

    public void setVice_engineer(List<String> vice_engineer) {
        this.vice_engineer = vice_engineer;
    }

    public String getWork_due_time() {
        return work_due_time;
    }

    public void setWork_due_time(String work_due_time) {
        this.work_due_time = work_due_time;
    }

    public List<String> getOperation() {
        return operation;
    }

    public void setOperation(List<String> operation) {
        this.operation = operation;
    }

    public List<String> getRefuse_reason() {
        return refuse_reason;
    }

    public List<String> getReverse_reason() {
        return reverse_reason;
    }

    public void setReverse_reason(List<String> reverse_reason) {
        this.reverse_reason = reverse_reason;
    }

    public void setRefuse_reason(List<String> refuse_reason) {
        this.refuse_reason = refuse_reason;
    }

    /**
     * History stays a raw Gson JsonArray, so its entries are not mapped to typed objects and
     * callers must read them element by element.
     */
    public JsonArray getHistory() {
        return history;
    }

    public void setHistory(JsonArray history) {
        this.history = history;
    }

    public List<String> getCooperate_reason() {
        return cooperate_reason;
    }

    public void setCooperate_reason(List<String> cooperate_reason) {
        this.cooperate_reason = cooperate_reason;
    }

    public List<String> getHangup_reason() {
        return hangup_reason;
    }

    public void setHangup_reason(List<String> hangup_reason) {
        this.hangup_reason = hangup_reason;
    }

    public String getArea_name() {
        return area_name;
    }

    /**
     * Has a getter but no setter; false unless populated, which by the field's own comment hides
     * the process button.
     */
    public boolean isTicket_info_btn_visible() {
        return ticket_info_btn_visible;
    }

    public String getRoom() {
        return room;
    }

    public List<String> getRepair_images() {
        return repair_images;
    }

    public String getRepair_detail() {
        return repair_detail;
    }

    /**
     * Typed as List<Object>, so each element's runtime type depends on how the parser maps the
     * matching JSON element.
     */
    public List<Object> getParts() {
        return parts;
    }

    /**
     * The detail list and its count list are stored separately, and this class does not check that
     * their lengths agree.
     */
    public List<String> getFix_type3() {
        return fix_type3;
    }

    public List<String> getFix_type3_num() {
        return fix_type3_num;
    }

    public String getFix_type3_name() {
        return fix_type3_name;
    }

    public String getUnit_address() {
        return unit_address;
    }

    public String getUnit_parent() {
        return unit_parent;
    }

    public void setArea_name(String area_name) {
        this.area_name = area_name;
    }

    public void setUnit_address(String unit_address) {
        this.unit_address = unit_address;
    }

    public void setUnit_parent(String unit_parent) {
        this.unit_parent = unit_parent;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public int getTime() {
        return time;
    }

    public String getCredit_agency() {
        return credit_agency;
    }

    public void setCredit_agency(String credit_agency) {
        this.credit_agency = credit_agency;
    }

    public double getLabor_cost() {
        return labor_cost;
    }

    public void setLabor_cost(double labor_cost) {
        this.labor_cost = labor_cost;
    }

    public double getMateriel_cost() {
        return materiel_cost;
    }

    public void setMateriel_cost(double materiel_cost) {
        this.materiel_cost = materiel_cost;
    }

    public double getOther_cost() {
        return other_cost;
    }

    public void setOther_cost(double other_cost) {
        this.other_cost = other_cost;
    }

    /**
     * Payment method as an int code; 0 when unset.
     */
    public int getPayment() {
        return payment;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    /**
     * Payer has a getter but no setter, so it is filled only by direct field population.
     */
    public String getPayer() {
        return payer;
    }

    /**
     * Settlement price is a separate double from total_cost, and neither is derived from the
     * other.
     */
    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getPrice_memo() {
        return price_memo;
    }

    public void setPrice_memo(String price_memo) {
        this.price_memo = price_memo;
    }

    /**
     * The total is stored as given: labor 100, material 50 and other 10 do not produce 160 here
     * unless a caller sets 160 itself.
     */
    public double getTotal_cost() {
        return total_cost;
    }

    public void setTotal_cost(double total_cost) {
        this.total_cost = total_cost;
    }

    public String getCredit_agency_name() {
        return credit_agency_name;
    }

    /**
     * Each call builds a new anonymous TypeToken subclass that captures ModTicket as its type
     * argument, so a Gson-based parser can instantiate this class. The method returns a raw
     * TypeToken, so callers get no compile-time type check.
     */
    public static TypeToken getTypeToken() {
        return new TypeToken<ModTicket>() {
        };
    }

    /**
     * Uses the same anonymous-subclass technique for List<ModTicket>, so the parser can build a
     * typed list of tickets from a JSON array.
     */
    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModTicket>>() {
        };
    }

    /**
     * Hang-up details: when it happened, the reason and the restart time. It implements
     * Serializable, so instances can be written with Java serialization.
     */
    public static class HangUp implements Serializable {

        private Date date;
        private String reason;
        private Date restart_time;

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public Date getRestart_time() {
            return restart_time;
        }

        public void setRestart_time(Date restart_time) {
            this.restart_time = restart_time;
        }
    }

    /**
     * Revisit record holding the follow-up text and its date; also Serializable.
     */
    public static class Revisit implements Serializable {
        private String content;
        private Date date;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }
}
