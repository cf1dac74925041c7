<%@ taglib uri="http://lorbero.com/cas/client" prefix="cus" %>
<cus:logout service="auth.jsp"/>
