<%@ taglib uri="http://lorbero.com/cas/client" prefix="cus" %>
<html><body>
<cus:auth acceptedOu="staff"><p>This page is for staff.</p></cus:auth>
<%-- after the tag: its body is written before the tag signs the user in --%>
<p>Signed in through the auth tag as <%= session.getAttribute("cas.client.user") %></p>
<p><a href="logout.jsp">Sign out</a></p>
</body></html>
